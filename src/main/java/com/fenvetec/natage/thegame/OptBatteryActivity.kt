/*
 * Runs a timed optimisation sequence that only changes views: it logs a content view, dims the
 * option icons, then chains nested main-thread delays that move a status label and a pulsing
 * highlight through Wi-Fi, Bluetooth, sound, phone state and brightness. Each stage stops the
 * pulse on the previous icon, leaves it fully opaque and starts the same shared animation on the
 * next icon. After the last stage it swaps the spinner GIF for a charge icon, then loads an
 * interstitial ad and moves to MainActivity when the ad closes or fails to load.
 */
package com.fenvetec.natage.thegame

import android.os.Bundle
import android.os.Handler
import android.support.v7.app.AppCompatActivity
import android.util.Log
import android.view.View
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.LinearInterpolator
import android.content.Intent
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.request.RequestOptions
import com.crashlytics.android.answers.Answers
import com.crashlytics.android.answers.ContentViewEvent
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.fenvetec.natage.MainActivity
import com.fenvetec.natage.R
import kotlinx.android.synthetic.main.activity_opt_battery.*

class OptBatteryActivity : AppCompatActivity() {

    // Assigned only inside the last delayed block, about 25 seconds after onCreate; because it is
    // lateinit, reading it any earlier throws.
    lateinit var mInterstitialAd: InterstitialAd

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_opt_battery)

        val fromAlpha = 1.0f
        val toAlpha = .3f
        // A single instance is shared by every icon in turn. It fades from full to 30% over 800
        // ms, and with infinite repeats in REVERSE mode it pulses back and forth until
        // clearAnimation is called on the view that holds it.
        val alphaAnimation = AlphaAnimation(fromAlpha, toAlpha)
        alphaAnimation.duration = 800
        alphaAnimation.interpolator = LinearInterpolator()
        alphaAnimation.repeatCount = -1
        alphaAnimation.repeatMode = Animation.REVERSE



        // Records that this screen was viewed, with a fixed name, type, id and orientation
        // attribute.
        Answers.getInstance().logContentView(ContentViewEvent()
                .putContentName("Optimisation")
                .putContentType("Battery optimisation")
                .putContentId("4")
                .putCustomAttribute("Screen Orientation", "Landscape"))

        // Icons for stages not yet reached start dimmed to 40% and are raised to full opacity when
        // their own stage begins.
        bleOpt.alpha = .4f
        noteOpt.alpha = .4f
        vibrOpt.alpha = .4f
        brightOpt.alpha = .4f

        wifiOpt.startAnimation(alphaAnimation)

        // Disk caching is turned off for the looping GIF shown while the stages run.
        Glide.with(this.applicationContext)
                .load(R.mipmap.anim_gif)
                .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                .into(gif_mem)

        stateOpt.text = getString(R.string.optimisation_wi_fi_connection)


        // Each stage is posted 4000 ms after the previous one started. Bluetooth begins at 4 s,
        // sound at 8 s, phone state at 12 s, brightness at 16 s and the battery health result at
        // 20 s.
        Handler().postDelayed({
            // Clearing first releases the shared animation from this icon before it starts on the
            // next one; setting alpha to 1 leaves the finished icon fully opaque.
            wifiOpt.clearAnimation()
            wifiOpt.alpha = 1f
            stateOpt.text = getString(R.string.optimisation_bluetooth_connection)
            bleOpt.alpha = 1f
            bleOpt.startAnimation(alphaAnimation)

            Handler().postDelayed({
                bleOpt.clearAnimation()
                bleOpt.alpha = 1f
                stateOpt.text = getString(R.string.optimization_sound_preference)
                noteOpt.alpha = 1f
                noteOpt.startAnimation(alphaAnimation)

                Handler().postDelayed({
                    noteOpt.clearAnimation()
                    noteOpt.alpha = 1f
                    vibrOpt.alpha = 1f
                    vibrOpt.startAnimation(alphaAnimation)
                    stateOpt.text = getString(R.string.optimisation_phone_state)

                    Handler().postDelayed({
                        vibrOpt.clearAnimation()
                        vibrOpt.alpha = 1f
                        brightOpt.alpha = 1f
                        brightOpt.startAnimation(alphaAnimation)
                        stateOpt.text = getString(R.string.optimisation_brightness)

                        Handler().postDelayed({
                            brightOpt.clearAnimation()
                            brightOpt.alpha = 1f
                            stateOpt.text = getString(R.string.battery_health)
                            // The final stage hides the spinner GIF and shows the charge icon in
                            // its place.
                            gif_mem.visibility = View.GONE
                            chargeIcon.visibility = View.VISIBLE

                            Glide.with(this.applicationContext)
                                    .load(R.drawable.charge)
                                    .apply(RequestOptions.diskCacheStrategyOf(DiskCacheStrategy.NONE))
                                    .into(chargeIcon)

                            // The ad flow starts 5000 ms after the battery health stage, about 25
                            // s after onCreate.
                            Handler().postDelayed({
                                MobileAds.initialize(this@OptBatteryActivity, "ca-app-pub-0000000000000000~0000000000")

                                mInterstitialAd = InterstitialAd(this)
                                mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000"

                                mInterstitialAd.loadAd(AdRequest.Builder().build())

                                // The ad is shown only after loading succeeds. Both the close and
                                // the failure callbacks open MainActivity and finish this screen,
                                // so the user leaves through one of them.
                                mInterstitialAd.adListener = object : AdListener() {
                                    override fun onAdLoaded() {
                                        mInterstitialAd.show()
                                    }

                                    override fun onAdFailedToLoad(errorCode: Int) {
                                        // Code to be executed when an ad request fails.
                                        val intent = Intent(applicationContext, MainActivity::class.java)
                                        startActivity(intent)
                                        // Finishing removes this screen from the back stack, so
                                        // going back from MainActivity does not replay the
                                        // sequence.
                                        finish()
                                    }

                                    override fun onAdOpened() {
                                        // Code to be executed when the ad is displayed.
                                        Log.d("onAdOpened", "")
                                    }

                                    override fun onAdLeftApplication() {
                                        // Code to be executed when the user has left the app.
                                        Log.d("onAdLeftApplication", "")
                                    }

                                    override fun onAdClosed() {
                                        // Code to be executed when the interstitial ad is closed.
                                        val intent = Intent(applicationContext, MainActivity::class.java)
                                        startActivity(intent)
                                        finish()


                                    }
                                }
                            }, 5000)
                        }, 4000)
                    }, 4000)

                }, 4000)
            }, 4000)
        }, 4000)


    }
}
