/*
 * Runs the app's single screen. It plays a two-stage splash, loads a page fragment into one of two
 * containers, highlights the matching bottom tab and shows the battery level and charging state
 * from battery broadcasts. The current page is kept as an integer code in the companion's place.
 * The tab listeners, the back handling and the companion helpers all read and change that code.
 * The companion's fields are static views and managers that onCreate fills, so they must not be
 * used before onCreate has run. Taps are ignored and the battery receivers are not registered
 * until the second splash animation ends.
 */
package com.fenvetec.natage

import android.annotation.SuppressLint
import android.app.Activity
import android.app.ActivityManager
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.ads.consent.ConsentForm
import com.google.ads.consent.ConsentFormListener
import com.google.ads.consent.ConsentInfoUpdateListener
import com.google.ads.consent.ConsentInformation
import com.google.ads.consent.ConsentStatus
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.kochava.android.tracker.Feature
import com.monkeyttf.sdk.MonkeyttfTerms

import java.net.URL

import layout.charge
import layout.data
import layout.isCleaning
import layout.memory
import layout.more
import layout.status

class MainActivity : AppCompatActivity() {

    /**
     * Holds the sticky battery intent from the last remaingTime call.
     */
    private var batteryStatus: Intent? = null;
    /**
     * Whole percent from the last battery broadcast, with the fraction dropped.
     */
    private var printedPercent: Int = 0;
    /**
     * Assigned only when myBatteryPercent and stateBattery run, which is why onDestroy checks
     * isInitialized first.
     */
    private lateinit var batteryReceiver: BroadcastReceiver;
    private lateinit var batteryReceiver2: BroadcastReceiver;
    private lateinit var status_text: TextView;
    private lateinit var charge_text: TextView;
    private lateinit var memory_text: TextView;
    private lateinit var data_text: TextView;
    private lateinit var more_text: TextView;
    private var mInterstitialAd: InterstitialAd? = null;
    lateinit var myPercentText: TextView;
    lateinit var myChargingIcon: ImageView;
    lateinit var ma: TextView;
    lateinit var remainingText: TextView;
    /**
     * Stays false until the splash has ended; every tab listener ignores taps while it is false.
     */
    var canUse: Boolean = false;
    var showAds: Boolean = false;
    /**
     * Used as the context of the push dialog.
     */
    private var myContext: Context? = null;
    /**
     * Read only when pushState is "ACTIVATE", so both must be assigned before the splash ends in
     * that case.
     */
    lateinit var pushTitle: String;
    lateinit var pushDescription: String;

    /**
     * Only the value "ACTIVATE" shows the dialog after the splash; null skips the check entirely.
     */
    internal var pushState: String? = null;

    /**
     * Static state holding references into the latest MainActivity, so these helpers can switch
     * pages without an instance.
     */
    companion object {
        lateinit var sfDisplay: Typeface;
        internal lateinit var mainFragmentManager: FragmentManager;
        lateinit var toolbar: LinearLayout;
        lateinit var fragmentContainer: RelativeLayout;
        lateinit var fragmentContainerWithoutBar: RelativeLayout;
        internal lateinit var mActivity: Activity;
        lateinit var gradient: GradientDrawable;
        /**
         * newLayout is the tab about to be highlighted and actualLayout is the one highlighted
         * now; actualLayout must be non-null before any swap, so onCreate sets it to abut.
         */
        var newLayout: RelativeLayout? = null;
        var actualLayout: RelativeLayout? = null;
        /**
         * Page codes used here: 1 status, 2 charge, 3 memory, 4 data, 5 more, 10 the cleaning page
         * in the container without the bar; on 11, back returns to more.
         */
        var place = 0;
        var perma: RelativeLayout? = null;
        lateinit var refPageID: TextView;
        var bitmapArray = ArrayList<Bitmap>()
        lateinit var request: AdRequest;
        lateinit var request2: AdRequest;
        var animDone: Boolean = false;
        lateinit var bigPercentText: TextView;
        lateinit var mbaseContext: Context;
        lateinit var firstTimeMain: RelativeLayout;
        lateinit var backButton: RelativeLayout;
        lateinit var mainRelative: RelativeLayout;
        /**
         * Both flags become true only on the first launch, as decided from the preferences in
         * onCreate.
         */
        var firstTimeStatus: Boolean = false;
        var firstTimeMemStatus: Boolean = false;


        /**
         * Null views are skipped; sfDisplay must already be loaded in onCreate.
         */
        fun setMyFont(tx: TextView?) {
            tx?.typeface = sfDisplay
        }

        /**
         * Reverses cleaningActivity: it shows the toolbar and main container again, adds a new
         * memory page there and removes whatever fragment sits in the container without the bar,
         * which must exist for the !! to pass. Allowing state loss lets it run after the activity
         * state has been saved.
         */
        fun closeButton() {
            place = 3
            fragmentContainerWithoutBar.visibility = View.GONE;
            fragmentContainer.visibility = View.VISIBLE;
            toolbar.visibility = View.VISIBLE;
            val transaction = mainFragmentManager.beginTransaction()
            val mem = memory();
            transaction.add(R.id.fragment_container, mem);
            transaction.remove(mainFragmentManager.findFragmentById(R.id.fragment_containerWhitoutBar)!!);
            transaction.commitAllowingStateLoss();
        }

        /**
         * Hides the toolbar and main container, then adds an isCleaning page with driveRam under
         * "drive_ram" to the container without the bar. It also removes the main container's
         * current fragment. Setting place to 10 makes a back press call closeButton.
         */
        fun cleaningActivity(driveRam: Int) {
            this.place = 10;
            this.fragmentContainerWithoutBar.visibility = View.VISIBLE;
            this.fragmentContainer.visibility = View.GONE;
            this.toolbar.visibility = View.GONE;
            val transaction = this.mainFragmentManager.beginTransaction();
            val bndl = Bundle()
            bndl.putInt("drive_ram", driveRam);
            val cleanFrag = isCleaning();
            cleanFrag.arguments = bndl;
            transaction.add(R.id.fragment_containerWhitoutBar, cleanFrag)
            transaction.remove(mainFragmentManager.findFragmentById(R.id.fragment_container)!!);
            transaction.commitAllowingStateLoss();
        }

        /**
         * Maps tab 1 to cbut, 2 to dbut and 5 to ebut; tab must be one of these, as any other
         * value leaves tabLayout null for the !!. The new tab gets the highlight color and the
         * previous one gets the normal color.
         */
        fun changeColor(tab: Int) {

            var tabLayout: RelativeLayout? = null

            if (tab == 1) {

                tabLayout = mActivity.findViewById(R.id.cbut);

            } else if (tab == 2) {

                tabLayout = mActivity.findViewById(R.id.dbut);

            } else if (tab == 5) {

                tabLayout = mActivity.findViewById(R.id.ebut);


            }
            newLayout = tabLayout
            newLayout!!.setBackgroundColor(0xFF2D3034.toInt())
            actualLayout!!.setBackgroundColor(0xFF3D4044.toInt())
            actualLayout = newLayout


        }

        /**
         * Upper-cases each char, e.g. "status" gives "STATUS"; an empty string returns empty
         * because the range 0..-1 runs no step.
         */
        fun fullUpperString(myString: String): String {

            val charArray = myString.toCharArray()
            for (i in 0..charArray.size - 1) {
                charArray[i] = Character.toUpperCase(charArray[i])
            }
            return (String(charArray))

        }

        /**
         * Upper-cases the first char and lower-cases the rest, e.g. "mEMORY" gives "Memory"; the
         * string must be non-empty since index 0 is read first.
         */
        fun firstLetterMaj(myString: String): String {

            val charArray = myString.toCharArray()
            charArray[0] = Character.toUpperCase(charArray[0])
            for (i in 1..charArray.size - 1) {
                charArray[i] = Character.toLowerCase(charArray[i])
            }
            return (String(charArray))

        }



        /**
         * Measures the view at exactly the screen size, lays it out at the origin and draws it
         * into a new ARGB_8888 bitmap. Any layout the view had before is replaced by this one.
         */
        fun loadBitmapFromView(context: Context, v: View): Bitmap {
            val dm = context.resources.displayMetrics
            v.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY))
            v.layout(0, 0, v.measuredWidth, v.measuredHeight)
            val returnedBitmap = Bitmap.createBitmap(v.measuredWidth, v.measuredHeight, Bitmap.Config.ARGB_8888)
            val canvas = Canvas(returnedBitmap)
            v.draw(canvas)
            return returnedBitmap
        }

    }


    @SuppressLint("WrongViewCast")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        MonkeyttfTerms.iagree(this,"YOUR_MONKEYTTF_KEY")

        val thisMBaseContext = this;
        val consentInformation = ConsentInformation.getInstance(this)
        val publisherIds = arrayOf("YOUR_PUBLISHER_ID")
        // Neither callback acts on the result; the consent form below is built and loaded either
        // way.
        consentInformation.requestConsentInfoUpdate(publisherIds, object : ConsentInfoUpdateListener {
            override fun onConsentInfoUpdated(consentStatus: ConsentStatus) {
                // User's consent status successfully updated.
            }

            override fun onFailedToUpdateConsentInfo(errorDescription: String) {
                // User's consent status failed to update.
            }
        })

        // Declared lateinit before assignment so the listener can refer to the form it belongs to.
        lateinit var form: ConsentForm
        // The form offers the personalized, non-personalized and ad-free choices, added by the
        // builder calls below.
        form = ConsentForm.Builder(thisMBaseContext, URL("http://app-maker.example/privacy/privacy_policy.html"))
                .withListener(object : ConsentFormListener() {
                    override fun onConsentFormLoaded() {
                        // Consent form loaded successfully; only a loaded form can be shown.
                        form.show()
                    }

                    override fun onConsentFormOpened() {
                        // Consent form was displayed.
                    }

                    override fun onConsentFormClosed(
                            consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {
                        // Consent form was closed; the user's choice is kept.
                        consentStatus?.let { ConsentInformation.getInstance(thisMBaseContext).setConsentStatus(it) }
                    }

                    override fun onConsentFormError(errorDescription: String?) {
                        // Consent form error.
                    }
                })
                .withPersonalizedAdsOption()
                .withNonPersonalizedAdsOption()
                .withAdFreeOption()
                .build()

        // Loading is asynchronous; the form is shown from onConsentFormLoaded, not here.
        form.load()


        val consentInformation2 = ConsentInformation.getInstance(this)
        consentInformation2.adProviders

        canUse = false;

        mbaseContext = thisMBaseContext;
        myContext = this;

        animDone = false;

        // From API 26, startForegroundService is required to start a service that may run while
        // the app is in the background; startService is used on older versions.
        val forInt = Intent(mbaseContext, ForegroundService::class.java)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForegroundService(forInt)
        } else {
            startService(forInt)
        }


        // The tracker is created with the app id and an attribution request; the instance is not
        // kept.
        var kochava_id = "YOUR_KOCHAVA_APP_ID"
        var params: HashMap<String, Any> = HashMap()
        params.put("kochava_app_id", kochava_id)
        params.put("request_attribution", true)
        Feature(mbaseContext, params)

        bigPercentText = findViewById(R.id.status_big_percent);
        mainRelative = findViewById(R.id.main_relativeLayout);
        mainRelative.visibility = View.GONE;


        ma = findViewById(R.id.status_p_text);
        remainingText = findViewById(R.id.status_remaining);
        sfDisplay = Typeface.createFromAsset(assets, "fonts/SanFranciscoDisplay-Medium.otf");
        myPercentText = findViewById(R.id.status_p_text);
        myChargingIcon = findViewById(R.id.isCharging);
        // The estimate is computed once here; neither battery receiver updates remainingText
        // later.
        remainingText.setText(this.resources.getString(R.string.bigPercentRemaining) + ": " + remaingTime())
        remainingText.typeface = sfDisplay;
        toolbar = findViewById(R.id.mytoolbar);
        fragmentContainerWithoutBar = findViewById(R.id.fragment_containerWhitoutBar)
        fragmentContainer = findViewById(R.id.fragment_container);
        mainFragmentManager = supportFragmentManager
        mActivity = this;
        // The root background must be a GradientDrawable or this cast throws; batteryReceiver
        // recolors it on each broadcast.
        gradient = findViewById<View>(R.id.activity_main).background as GradientDrawable;
        status_text = findViewById(R.id.status_text);
        charge_text = findViewById(R.id.charge_text);
        memory_text = findViewById(R.id.memory_text);
        data_text = findViewById(R.id.data_text);
        more_text = findViewById(R.id.more_text);
        refPageID = findViewById(R.id.refPageID);
        status_text.setText(fullUpperString(this.resources.getString(R.string.regPageStatus)))
        charge_text.setText(fullUpperString(this.resources.getString(R.string.regPageCharge)))
        memory_text.setText(fullUpperString(this.resources.getString(R.string.regPageMemory)))
        data_text.setText(fullUpperString(this.resources.getString(R.string.regPageData)))
        more_text.setText(fullUpperString(this.resources.getString(R.string.regPageMore)))
        status_text.setTypeface(sfDisplay);
        charge_text.setTypeface(sfDisplay);
        memory_text.setTypeface(sfDisplay);
        data_text.setTypeface(sfDisplay);
        more_text.setTypeface(sfDisplay);
        refPageID.setTypeface(sfDisplay);
        // Status is the starting page, so abut gets the highlight to match place 1.
        place = 1;
        val abutton = findViewById<RelativeLayout>(R.id.abut)
        val bbutton = findViewById<RelativeLayout>(R.id.bbut)
        val cbutton = findViewById<RelativeLayout>(R.id.cbut)
        val dbutton = findViewById<RelativeLayout>(R.id.dbut)
        val ebutton = findViewById<RelativeLayout>(R.id.ebut)
        actualLayout = findViewById(R.id.abut);
        actualLayout!!.setBackgroundColor(0xFF2D3034.toInt())


        // timeOpen counts splashes that reached their end, and realFirstTime is set to 2 on any
        // launch. The first-time flags are set only when both are 0. For example, a first install
        // that is closed before the splash ends keeps timeOpen at 0 but already has realFirstTime
        // at 2, so the next launch is not treated as the first.
        val preferences = getSharedPreferences("longCycle", Activity.MODE_PRIVATE)
        var editor = preferences.edit()
        val timeOpen = preferences.getInt("timeOpen", 0)
        val realFirstTime = preferences.getInt("realFirstTime", 0)
        if (timeOpen != 0) {
            editor.putInt("realFirstTime", 2)
            editor.commit();
        }
        if (realFirstTime == 0 && timeOpen == 0) {
            firstTimeMemStatus = true;
            firstTimeStatus = true;
            editor.putInt("realFirstTime", 2)
            editor.commit();
        }
        firstTimeMain = findViewById(R.id.firstTimeMain);
        if (firstTimeMemStatus) {
            firstTimeMain.visibility = View.VISIBLE;
        }
        // Clears firstTimeStatus and opens memory unless it is already showing; unlike the tabs,
        // it does not check canUse.
        firstTimeMain.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                firstTimeStatus = false;
                if (place == 3) {

                } else {
                    newLayout = findViewById<RelativeLayout>(R.id.cbut);
                    refPageID.text = resources.getString(R.string.regPageMemory)
                    replaceFragmentWithAnimation(memory(), 3)
                    newLayout!!.setBackgroundColor(0xFF2D3034.toInt())
                    actualLayout!!.setBackgroundColor(0xFF3D4044.toInt())
                    actualLayout = newLayout
                }
            }
        })

        // Each tab ignores taps on its own page and taps before the splash has ended. It sets the
        // title, replaces the fragment (which also sets place) and then swaps the highlight from
        // actualLayout to itself.
        abutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {

                if (place != 1 && canUse) {

                    refPageID.text = resources.getString(R.string.regPageStatus)
                    newLayout = abutton
                    replaceFragmentWithAnimation(status(), 1)
                    newLayout!!.setBackgroundColor(0xFF2D3034.toInt())
                    actualLayout!!.setBackgroundColor(0xFF3D4044.toInt())
                    actualLayout = newLayout

                }
            }
        })
        bbutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (place != 2 && canUse) {
                    refPageID.text = resources.getString(R.string.regPageCharge)
                    newLayout = bbutton
                    replaceFragmentWithAnimation(charge(), 2)
                    newLayout!!.setBackgroundColor(0xFF2D3034.toInt())
                    actualLayout!!.setBackgroundColor(0xFF3D4044.toInt())
                    actualLayout = newLayout


                }
            }
        })
        cbutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (place != 3 && canUse) {
                    refPageID.text = resources.getString(R.string.regPageMemory)

                    newLayout = cbutton
                    replaceFragmentWithAnimation(memory(), 3)
                    newLayout!!.setBackgroundColor(0xFF2D3034.toInt())
                    actualLayout!!.setBackgroundColor(0xFF3D4044.toInt())
                    actualLayout = newLayout

                }
            }
        })
        dbutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                if (place != 4 && canUse) {

                    refPageID.text = resources.getString(R.string.regPageData)
                    newLayout = dbutton
                    replaceFragmentWithAnimation(data(), 4)
                    newLayout!!.setBackgroundColor(0xFF2D3034.toInt())
                    actualLayout!!.setBackgroundColor(0xFF3D4044.toInt())
                    actualLayout = newLayout

                }
            }
        })
        ebutton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {


                // Page 11 is excluded as well, so tapping more while on that page keeps the page
                // shown.
                if (place != 5 && place != 11 && canUse) {

                    refPageID.text = resources.getString(R.string.regPageMore)
                    newLayout = ebutton
                    replaceFragmentWithAnimation(more(), 5)
                    newLayout!!.setBackgroundColor(0xFF2D3034.toInt())
                    actualLayout!!.setBackgroundColor(0xFF3D4044.toInt())
                    actualLayout = newLayout
                }
            }
        })

        backButton = findViewById(R.id.back_arrow);

        // Returns from page 11 to more and hides the arrow; it uses commit, which throws if the
        // state has already been saved, unlike the state-loss commits used elsewhere.
        backButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                place = 5
                backButton.visibility = View.GONE;

                val transaction = supportFragmentManager.beginTransaction()
                val fragment = more();
                transaction.replace(R.id.fragment_container, fragment)
                transaction.commit();
            }
        })
        backButton.visibility = View.GONE;

        // BatteryService is started only when no running service has its class name.
        val isRunning = isMyServiceRunning(BatteryService::class.java)
        println(isRunning)
        if (!isMyServiceRunning(BatteryService::class.java)) {
            this.startService(Intent(this, BatteryService::class.java));
        }

        var splashBack = findViewById<RelativeLayout>(R.id.splash_back)
        var splash_eclair = findViewById<RelativeLayout>(R.id.splash_eclair)


        // First stage: splashBack fades; when it ends, the splash image runs the second animation,
        // and the page setup happens only after that.
        var bgAnime = AnimationUtils.loadAnimation(baseContext, R.anim.fondu)
        splashBack.startAnimation(bgAnime)
        bgAnime.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationRepeat(animation: Animation) {
                return
            }

            override fun onAnimationEnd(animation: Animation) {

                splashBack.visibility = View.GONE;
                var splashbackanime = AnimationUtils.loadAnimation(baseContext, R.anim.splashbackanime)
                var splashimg = findViewById<ImageView>(R.id.splashgoodimg)
                splashimg.visibility = View.VISIBLE;
                splash_eclair.visibility = View.GONE;
                splashimg.startAnimation(splashbackanime)
                splashbackanime.setAnimationListener(object : Animation.AnimationListener {
                    override fun onAnimationRepeat(animation: Animation) {
                    }

                    override fun onAnimationEnd(animation: Animation) {

                        // The dialog appears only after both splash animations, using pushTitle
                        // and pushDescription.
                        if(pushState != null){
                            println("JE SUIS LA")
                            println(pushState)
                            if(pushState == "ACTIVATE"){

                                println("GOOO BROOO")
                                println(pushTitle)
                                println(pushDescription)

                                AlertDialog.Builder(myContext!!).setTitle(pushTitle).setMessage(pushDescription).setNegativeButton("Yes" )
                                { dialog, which ->
                                    try {
                                        // The button labelled "Yes" opens the store page for this
                                        // package through the market scheme; when no app handles
                                        // that, it falls back to the web store page.
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                                    } catch(e: ActivityNotFoundException) {
                                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                                    }
                                }.setPositiveButton("No", null).create().show();

                            }else{
                                println("DONT GO BRO")
                            }
                        }

                        splashimg.visibility = View.GONE;
                        var eclair_back = findViewById<RelativeLayout>(R.id.todelete)
                        eclair_back.visibility = View.GONE;






                        // The launching intent's action picks the first page. memory_hard and
                        // memory_ram open memory with an "action" argument of "hard" or "ram".
                        // Anything else, including no action, shows status in place of any page
                        // restored with the activity.
                        val i = intent
                        if (i.action == "memory_hard") {
                            place = 3
                            val answer = "hard";
                            val bndl = Bundle()
                            bndl.putString("action", answer);
                            val cleanFrag = memory();
                            cleanFrag.arguments = bndl;
                            replaceFragmentWithAnimation(cleanFrag, 3);
                        }else {

                            if (i.action == "memory_ram") {
                                place = 3
                                val answer = "ram";
                                val bndl = Bundle()
                                bndl.putString("action", answer);
                                val cleanFrag = memory();
                                cleanFrag.arguments = bndl;
                                replaceFragmentWithAnimation(cleanFrag, 3);
                            } else {
                                place = 1;
                                val transaction = supportFragmentManager.beginTransaction()
                                transaction.replace(R.id.fragment_container, status());
                                transaction.commitAllowingStateLoss();

                            }
                        }
                        // Taps and battery updates start only once both splash animations have
                        // ended. The receivers registered here get the sticky battery intent at
                        // once, so bigPercentText and the gradient fill in without waiting for a change.
                        canUse = true;
                        stateBattery();
                        myBatteryPercent();
                        // cycle is always written as 3, and timeOpen grows by one each time the
                        // splash completes; apply writes asynchronously, unlike the commit calls
                        // earlier in onCreate.
                        val preferences = getSharedPreferences("longCycle", Activity.MODE_PRIVATE)
                        var editor = preferences.edit()
                        var cycle = 3;
                        editor.putInt("cycle", cycle)
                        val timeOpen = preferences.getInt("timeOpen", 0)
                        val increaseOpen = timeOpen + 1;
                        editor.putInt("timeOpen", increaseOpen);
                        editor.apply();

                    }

                    override fun onAnimationStart(animation: Animation) {
                    }

                })

            }

            override fun onAnimationStart(animation: Animation) {
            }

        })

    }
    // The battery receivers are registered once the splash has ended.
    override fun onDestroy() {
        super.onDestroy()
        // Each receiver is unregistered only if it was created, since the activity can be
        // destroyed before the splash ends.
        if (::batteryReceiver.isInitialized) unregisterReceiver(batteryReceiver)
        if (::batteryReceiver2.isInitialized) unregisterReceiver(batteryReceiver2)
    }

    /**
     * Compares class names against every running service the ActivityManager reports.
     */
    private fun isMyServiceRunning(serviceClass: Class<*>): Boolean {
        val manager = getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        for (service in manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.name == service.service.className) {
                return true
            }
        }
        return false
    }


    /**
     * On 10 it closes the cleaning page back to memory, on 11 it returns to more and on 1
     * finishAffinity closes the task's activities. Any other page goes back to status and moves
     * the highlight to abut.
     */
    override fun onBackPressed() {

        if (place == 1 || place == 10 || place == 11) {
            if (place == 10) {
                closeButton();
            } else if (place == 11) {
                place = 5
                backButton.visibility = View.GONE;

                val transaction = supportFragmentManager.beginTransaction()
                val fragment = more();
                transaction.replace(R.id.fragment_container, fragment)
                transaction.commit();
            } else {
                finishAffinity();
            }
        } else {
            refPageID.text = resources.getString(R.string.regPageStatus);
            place = 1;
            newLayout = findViewById<RelativeLayout>(R.id.abut)
            newLayout!!.setBackgroundColor(0xFF2D3034.toInt())
            actualLayout!!.setBackgroundColor(0xFF3D4044.toInt())
            actualLayout = newLayout
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = status();
            transaction.replace(R.id.fragment_container, fragment)
            transaction.commit();

        }
    }

    /**
     * Sets place, hides the back arrow and puts the fragment in the main container; the
     * transaction has no transition animation. The fragment must be non-null for the !!, and
     * retainInstance keeps it across configuration changes.
     */
    fun replaceFragmentWithAnimation(fragment: Fragment?, newPlace: Int) {
        //place gets the value of the new fragment
        place = newPlace
        backButton.visibility = View.GONE;
        fragment?.retainInstance = true
        val transaction = mainFragmentManager.beginTransaction()
        transaction.replace(R.id.fragment_container, fragment!!)

        transaction.commitAllowingStateLoss();

    }

    // Estimates the remaining battery time, lowered when the battery is warmer than 25 degrees
    private fun remaingTime(): String {
        // Registering with a null receiver returns the current sticky battery intent without
        // subscribing to updates.
        batteryStatus = registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        val level: Int = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
        val scale: Int = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_SCALE, -1)
        // Truncated to a whole percent, e.g. level 37 of scale 100 gives 37.
        val percent = ((level / scale.toFloat()) * 100).toInt()


        // The extra is in tenths of a degree Celsius, so 300 becomes 30.0; 0 is the default when
        // it is absent.
        val temp = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0).toFloat() / 10;
        var exess: Float = 0F;
        var coef = 0F;
        if (temp > 25) {
            exess = temp - 25;
        }
        coef = 1.2F;
        // Each degree above 25 removes 1.2 percent of the estimate. Example: 30 degrees gives
        // exess 5 and coef2 1 - 0.05 * 1.2 = 0.94.
        var coef2 = 1 - (exess / 100) * coef

        // The code treats the product as seconds and keeps the minutes past the hour. Example: 50
        // percent gives 33780, times 0.94 is 31753.2; mod 3600 is 2953.2, divided by 60 is 49.22,
        // and the hours are 31753.2 / 3600 = 8.82.
        val   splittedTime = (   ( (  ((percent * 67560F/100))    *coef2)  ) % 3600) / 60
        var theHours = (   (  ((percent * 67560F/100))    *coef2)/  3600)

        // Both parts are truncated, so the example gives "8H49".
        var finalText = ""+theHours.toInt() +"H"+splittedTime.toInt()
        // Minutes below 10 get a leading zero, e.g. 5 minutes gives "8H05".
        if(splittedTime.toInt() < 10){

            finalText = ""+theHours.toInt() +"H0"+splittedTime.toInt()
        }


        return finalText;

    }
    /**
     * Registering for the sticky battery broadcast delivers the current state at once, then again
     * on each change. Each delivery rewrites the big percent text and the gradient colors.
     */
    public fun myBatteryPercent() {

        batteryReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                val level: Int = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1)
                val scale: Int = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1)

                // Example: level 45 of scale 100 gives 45.0, shown as 45.
                val percent = (level / scale.toFloat()) * 100;
                printedPercent = percent.toInt();

                bigPercentText.text = "" + printedPercent.toString();

                if (printedPercent > 50) {

                    gradient.setColors(intArrayOf(Color.parseColor("#0378A2"), Color.parseColor("#00F4DA")))

                } else if (printedPercent < 50 && printedPercent > 20) {
                    gradient.setColors(intArrayOf(Color.parseColor("#0378A2"), Color.parseColor("#00F4DA")))

                } else {
                    gradient.setColors(intArrayOf(Color.parseColor("#0378A2"), Color.parseColor("#00F4DA")))


                }
            }
        }
        registerReceiver(batteryReceiver, IntentFilter(Intent.ACTION_BATTERY_CHANGED))

    }

    public fun stateBattery() {

        batteryReceiver2 = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                // A full battery counts as charging as well, so the icon is shown at full charge.
                val status: Int = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
                val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                        status == BatteryManager.BATTERY_STATUS_FULL

                // INVISIBLE keeps each view's space, so swapping the label and the icon leaves the
                // layout unchanged.
                if (isCharging) {
                    myPercentText.visibility = View.INVISIBLE
                    myChargingIcon.visibility = View.VISIBLE
                } else {
                    myPercentText.visibility = View.VISIBLE;
                    myChargingIcon.visibility = View.INVISIBLE;
                }
            }
        }
        registerReceiver(batteryReceiver2, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
    }


}
