/*
 * Shows a full-screen ad at launch and then opens MainActivity. onCreate initializes Mobile Ads,
 * creates and loads the interstitial and attaches a listener. The ad is shown as soon as it loads,
 * and the app moves on when loading fails or when the shown ad is closed.
 */
package com.fenvetec.natage

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.util.Log

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.google.android.gms.ads.MobileAds
import com.yandex.metrica.YandexMetrica

class SplashActivity:AppCompatActivity() {
    private lateinit var mInterstitialAd: InterstitialAd
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)
        MobileAds.initialize(this, "ca-app-pub-0000000000000000~0000000000");
        mInterstitialAd = InterstitialAd(this)
        mInterstitialAd.adUnitId = "ca-app-pub-0000000000000000/0000000000";
        val adRequest = AdRequest.Builder().build()
        mInterstitialAd.loadAd(adRequest);

        // Leaving the app through the ad doesn't navigate; MainActivity opens only from
        // onAdFailedToLoad or onAdClosed.
        mInterstitialAd.setAdListener( object: AdListener() {
            override fun onAdLoaded() {
                YandexMetrica.reportEvent("SignIn app banner");
                mInterstitialAd.show();
            }

            override fun onAdFailedToLoad( errorCode:Int) {
                val ui= Intent(this@SplashActivity.getApplicationContext(), MainActivity::class.java)
                startActivity(ui);
                // finish removes the splash from the back stack, so Back from MainActivity doesn't
                // return here.
                finish()
            }

            override fun onAdOpened() {
                Log.d("onAdOpened","");
            }

            override fun onAdLeftApplication() {
                Log.d("onAdLeftApplication","");
            }

            override fun onAdClosed() {
                val ui= Intent(this@SplashActivity.getApplicationContext(), MainActivity::class.java)
                startActivity(ui);
                finish()
            }

        })
    }
}
