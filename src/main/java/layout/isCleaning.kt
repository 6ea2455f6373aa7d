/*
 * A fragment that runs one of two cleaning screens, picked by the "drive_ram" argument. In RAM
 * mode it gathers apps from recent usage stats (API 21 and up) or from running processes, kills
 * their background processes and lists them. A handler loop then drops one row every 500 ms while
 * a progress animation runs for the same total time. When the list empties, the loop shows the end
 * view, the freed memory and an interstitial ad. In storage mode a fixed 7-second animation runs
 * and a reflective package-manager call asks for free space. onCreateView must run first, because
 * it sets the lateinit views, the ad and the handler that the later steps use.
 */
package layout

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.usage.UsageStats
import android.app.usage.UsageStatsManager
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.PorterDuff
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.os.StatFs
import android.support.v4.app.Fragment
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.InterstitialAd
import com.fenvetec.natage.MainActivity
import com.fenvetec.natage.ProgressBarIScleaning
import com.fenvetec.natage.ProgressBarIScleaning2
import com.fenvetec.natage.R
import com.yandex.metrica.YandexMetrica
import java.util.TreeMap
import pl.droidsonroids.gif.GifDrawable
import pl.droidsonroids.gif.GifImageView

class isCleaning : Fragment() {

    /**
     * Built over myElem in populateListView; the loop calls notifyDataSetChanged on it, so it must
     * be set before startRepeatingTask.
     */
    internal lateinit var adapter: ArrayAdapter<iscleaning_list_item>
    internal var molV: ListView? = null

    private var mHandler: Handler? = null
    /**
     * Delay in milliseconds between row removals; it also sizes the RAM progress animation, so 12
     * rows give a 6000 ms animation and 12 loop passes.
     */
    private val mInterval: Int = 500

    /**
     * Set once myElem is empty; the finally block in mStatusChecker reads it to stop rescheduling.
     * onCreateView resets it before a RAM run.
     */
    internal var cleaningDone = false

    internal lateinit var myGif: GifImageView

    /**
     * Nullable but assigned in onCreateView before any animation is built; both animation helpers
     * force-unwrap these two views.
     */
    private var isCleaningPercent: TextView? = null
    private var isCleaningButton: Button? = null

    internal lateinit var upText: TextView
    internal lateinit var lowText: TextView

    lateinit var mInterstitialAd: InterstitialAd

    /**
     * Each pass removes the top row and refreshes the list. With 3 rows, passes at 0, 500 and 1000
     * ms empty it, and the third pass runs the end step. If myElem starts empty, the first pass
     * finishes at once.
     */
    internal var mStatusChecker: Runnable = object : Runnable {
        var i: Int = 0
        override fun run() {
            try {
                // Skips the work once the fragment is detached, since the end step needs the
                // activity and resources.
                if (isAdded) {
                    i = i + 1
                    if (myElem.size > 0) {
                        myElem.removeAt(0)
                        adapter.notifyDataSetChanged()
                    }
                    if (myElem.size == 0) {
                        cleaningDone = true
                        endImage.visibility = View.VISIBLE
                        // myGif is assigned in anim_progressBar, which onCreateView calls before
                        // startRepeatingTask, so it is set here.
                        val drawable = myGif.drawable as GifDrawable
                        drawable.stop()
                        mgif.visibility = View.INVISIBLE
                        // Computes freed memory, switches to the end layout and shows the ad.
                        endRam()
                    }
                }
            } finally {
                // Runs even if the body throws, so the loop keeps going. Nothing is posted once
                // the fragment is detached or cleaningDone is set, which ends the loop.
                if (isAdded) {
                    if (cleaningDone) {
                        stopRepeatingTask()
                    } else {
                        mHandler!!.postDelayed(this, mInterval.toLong())
                    }
                }
            }
        }
    }


    /**
     * The dialog appears only when "timeOpen" is at least 3 and "stillOpen" is 0, both read from
     * the "longCycle" preferences. Either button sets "stillOpen" to 2, which blocks later
     * prompts. Ticking the checkbox only dismisses the dialog. For example, timeOpen 3 with
     * stillOpen 0 shows the dialog and resets timeOpen to 0. Otherwise timeOpen is written back
     * unchanged, because nothing here increments it.
     */
    private fun popRateUS() {
        val sharedPref = activity!!.getSharedPreferences("longCycle", Context.MODE_PRIVATE)
        val editor = sharedPref.edit()
        val timeOpen = sharedPref.getInt("timeOpen", 0)
        val stillOpened = sharedPref.getInt("stillOpen", 0)
        if (timeOpen >= 3 && stillOpened == 0) {
            // The builder and inflater use MainActivity.mbaseContext rather than this fragment's
            // activity.
            val dialog: AlertDialog.Builder = AlertDialog.Builder(MainActivity.mbaseContext)
            val layoutInflater = LayoutInflater.from(MainActivity.mbaseContext)
            val mv: View = layoutInflater.inflate(R.layout.checkbox, null)
            val mCheckBox: CheckBox = mv.findViewById(R.id.skip)
            mCheckBox.setText(R.string.askforrateRemindMe)
            dialog.setView(mv).setTitle(R.string.askforrateTitle).setMessage(R.string.askforrateText).setNegativeButton(R.string.askforrateNeg, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                    // apply writes in the background; the positive button below uses commit, which
                    // writes before returning.
                    editor.putInt("stillOpen", 2)
                    editor.apply()
                }
            }).setPositiveButton(R.string.askforratePos, object : DialogInterface.OnClickListener {
                override fun onClick(dialogInterface: DialogInterface?, i: Int) {
                    editor.putInt("stillOpen", 2).commit()
                    println("go to the link")
                    val appPackageName = getActivity()!!.getPackageName() // getPackageName() from Context or Activity object
                    try {
                        // The market: scheme opens a store app; if no activity handles it, the web
                        // address below is opened instead.
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=$appPackageName")))
                    } catch (anfe: ActivityNotFoundException) {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=$appPackageName")))
                    }
                }
            })
            val mDialog: AlertDialog = dialog.show()
            // Attached after show() because dismissing needs the AlertDialog that show() returns.
            mCheckBox.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
                override fun onCheckedChanged(compoundButton: CompoundButton?, b: Boolean) {
                    if (b == true) {
                        mDialog.dismiss()
                    }
                }
            })
            // The open counter starts over once the dialog has been shown
            editor.putInt("timeOpen", 0)
        } else {
            editor.putInt("timeOpen", timeOpen)
        }
        // Writes the timeOpen value from either branch synchronously. The button handlers reuse
        // this same editor later.
        editor.commit()
    }



    internal lateinit var mgif: GifImageView
    internal lateinit var endImage: ImageView
    internal lateinit var v: View
    /**
     * The same root view as v, stored in onCreateView; endRam finds the end-state views through
     * it.
     */
    private lateinit var mv: View
    /**
     * Kept from onCreateView so MyListAdapter can inflate rows.
     */
    internal lateinit var ly: LayoutInflater

    /**
     * Freed memory is the available memory now minus memory.ramAtStart, with a negative result
     * clamped to 0. Under 1024 bytes it shows "0 MB"; otherwise status.bytesToHuman formats it.
     * Runs once, from the loop's final pass.
     */
    private fun endRam() {
        val activityManager = activity!!.getApplicationContext().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = android.app.ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        val availableBytes = memoryInfo.availMem
        val percentAvail = availableBytes * 100 / memoryInfo.totalMem

        val low: Long = 0
        var diff: Long = availableBytes - memory.ramAtStart
        if (diff < 0)
            diff = low
        if (diff < 1024)
            upText.text = "0 " + "MB " + context?.resources?.getString(R.string.isCleaningFree)
        else
            upText.text = status.bytesToHuman(diff) + " " + context?.resources?.getString(R.string.isCleaningFree)

        lowText.visibility = View.GONE
        YandexMetrica.reportEvent("User clean ram banner")
        // The interstitial was created and asked to load in onCreateView.
        mInterstitialAd.show()
        upText.visibility = View.VISIBLE
        mv.findViewById<TextView>(R.id.iscleaning_percent).visibility = View.INVISIBLE
        Log.d("Ura", "isCleaningFree")
        lowText.text = resources.getString(R.string.isCleaningFree)
        mv.findViewById<RelativeLayout>(R.id.endLayout).visibility = View.VISIBLE
        // The rate prompt is offered only above API 21, as on the storage path.
        if (Build.VERSION.SDK_INT > 21)
            popRateUS()
    }

    /**
     * Backing list shared by the adapter and the loop. It is filled before anim_progressBar,
     * because its size sets the animation length.
     */
    private val myElem = ArrayList<iscleaning_list_item>()

    /**
     * The first pass runs synchronously on the caller's thread; later passes are posted through
     * mHandler, so mHandler must exist first.
     */
    internal fun startRepeatingTask() {
        mStatusChecker.run()
    }

    /**
     * Removes pending posts of the loop; mHandler must already be set.
     */
    internal fun stopRepeatingTask() {
        mHandler!!.removeCallbacks(mStatusChecker)
    }

    /**
     * A null molV leaves the adapter created but not attached to any list.
     */
    private fun populateListView() {
        adapter = MyListAdapter()
        if (molV != null)
            molV!!.setAdapter(adapter)
        else {
            println("THAT DONT WORK")
        }
    }

    /**
     * Queries daily usage buckets covering the last 60 seconds (1000 × 60 ms). For each package
     * whose name lacks "saver", it adds an icon and label row to myElem and kills its background
     * processes. Any exception skips that package quietly. Stats are keyed by lastTimeUsed, so the
     * package with the latest time is returned; on a tie the later entry replaces the earlier.
     * onCreateView ignores the result.
     */
    @TargetApi(21)
    private fun getUsageStatsForegroundActivityName(v: View): String? {
        val activityManager = activity!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val statsManager = getActivity()!!.applicationContext.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager
        val systemTime = System.currentTimeMillis()
        val usageStatsList = statsManager.queryUsageStats(UsageStatsManager.INTERVAL_DAILY, systemTime - 1000 * 60, systemTime)
        val pm = getActivity()!!.getPackageManager()
        val mpp: PackageManager
        mpp = getActivity()!!.applicationContext.packageManager
        if (usageStatsList != null) {
            val statsComparator = TreeMap<Long, UsageStats>()
            var name: CharSequence?
            for (stats in usageStatsList) {
                try {
                    val packageName = stats.packageName
                    if (!packageName.contains("saver")) {
                        val ai = mpp.getApplicationInfo(stats.packageName, 0)
                        if (ai != null) {
                            name = mpp.getApplicationLabel(ai)
                        } else {
                            name = "???"
                        }
                        val mname: String
                        // If the label is a CharSequence that is not a String, this cast throws,
                        // and the catch skips both the row and the kill for that package.
                        mname = name as String
                        myElem.add(iscleaning_list_item(pm.getApplicationIcon(stats.packageName), mname))
                        activityManager.killBackgroundProcesses(stats.packageName)
                    }
                } catch (e: Exception) {
                }
                // Outside the try, so every stat is recorded, including "saver" packages and ones
                // whose lookup failed.
                statsComparator.put(stats.lastTimeUsed, stats)
            }
            if (!statsComparator.isEmpty()) {
                val recentStats = statsComparator[statsComparator.lastKey()]
                return recentStats!!.packageName
            }
        }
        return null
    }


    /**
     * The animation runs from -2000 to 10000 on a bar of max 10000, and lasts myElem.size × 500 ms
     * so it ends as the list empties. A loop count of 0 keeps the gif repeating until the loop
     * stops it.
     */
    private fun anim_progressBar(progressBar: ProgressBar, v: View) {
        val percent = 10000f
        // The start value is 0 - 10000 / 5 = -2000.
        val scleaning = ProgressBarIScleaning(progressBar, 0f - percent / 5f, percent, isCleaningPercent!!, isCleaningButton!!)
        progressBar.max = 10000
        scleaning.duration = myElem.size.toLong() * mInterval
        progressBar.startAnimation(scleaning)
        myGif = v.findViewById(R.id.processFrame)
        val drawable = myGif.drawable as GifDrawable
        drawable.loopCount = 0
    }

    /**
     * Loads the ad again and replaces its listener. It then hands the end-state views and the ad
     * to ProgressBarIScleaning2, whereas in RAM mode endRam handles them. The duration is fixed at
     * 7000 ms and the gif plays 5 loops. Nothing runs when context is null.
     */
    private fun anim_progressBarDrive(progressBar: ProgressBar, v: View) {
        val driveLayout = v.findViewById<RelativeLayout>(R.id.drive_rela)
        val rightText = v.findViewById<TextView>(R.id.drive_iscleaning_RightText)
        val leftText = v.findViewById<TextView>(R.id.drive_iscleaning_leftText)
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d("Error", errorCode.toString())
            }

            override fun onAdOpened() {
                Log.d("Error", "")
            }

            override fun onAdLeftApplication() {
                Log.d("Error", "")
            }

            override fun onAdClosed() {
                Log.d("Error", "")
            }
        })

        context?.let {
            val percent = 10000f
            val scleaning = ProgressBarIScleaning2(progressBar, 0f - percent / 5f, percent, isCleaningPercent!!, isCleaningButton!!, upText, lowText, endImage, mgif, driveLayout, rightText, leftText, mInterstitialAd, it)
            progressBar.max = 10000
            scleaning.duration = 7000
            progressBar.startAnimation(scleaning)
            scleaning.setAnimationListener(object : Animation.AnimationListener {
                override fun onAnimationRepeat(p0: Animation?) {

                }

                // The storage path offers the rate prompt when the animation ends, because it has
                // no list loop.
                override fun onAnimationEnd(p0: Animation?) {
                    if (Build.VERSION.SDK_INT > 21)
                        popRateUS()
                }

                override fun onAnimationStart(p0: Animation?) {

                }
            })
            myGif = v.findViewById(R.id.processFrame)
            val drawable = myGif.drawable as GifDrawable
            drawable.loopCount = 5
        }
    }

    //Clear RAM

    private fun clearMem(v: View) {
        // Walks the running processes and skips names starting with "com.sec". It keeps those with
        // importance above 150 or a name containing "google". Label or icon lookup uses the
        // process name, so a name such as "pkg:remote" fails and adds no row. The kill loop still
        // runs, because it sits outside the try.
        val activityManager = activity!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val procInfos = activityManager.runningAppProcesses
        val pm = getActivity()!!.getPackageManager()

        val mpp: PackageManager
        mpp = getActivity()!!.applicationContext.packageManager
        if (procInfos != null) {
            for (i in procInfos.indices) {
                val procInfo = procInfos[i]
                var name: CharSequence?
                val pkgList = procInfo.pkgList
                val procName = procInfo.processName
                if (!procName.startsWith("com.sec")) {
                    if (procInfo.importance > 150 || procName.contains("google")) {
                        try {
                            val ai = mpp.getApplicationInfo(procInfo.processName, 0)
                            if (ai != null) {
                                name = mpp.getApplicationLabel(ai)
                            } else {
                                name = "???"
                            }
                            val mname: String
                            mname = name as String
                            myElem.add(iscleaning_list_item(pm.getApplicationIcon(procInfo.processName), mname))
                        } catch (e: Exception) {
                        }

                        for (packName in pkgList) {
                            activityManager.killBackgroundProcesses(packName)
                        }
                    }
                }
            }
        }
    }


    @Suppress("DEPRECATION")
    private fun clearDrive() {
        val pm = getActivity()!!.packageManager
        for (m in pm!!.javaClass.declaredMethods) {
            if (m.name == "freeStorageAndNotify") {
                try {
                    // Asks for the largest amount of free space a long can express.
                    val desiredFreeStorage = java.lang.Long.MAX_VALUE
                    // From Android 6 on it takes the volume UUID first (null: internal storage).
                    if (m.parameterTypes.size == 3) m.invoke(pm, null, desiredFreeStorage, null)
                    else m.invoke(pm, desiredFreeStorage, null)
                } catch (e: Exception) {
                }
                // Stops after the first name match, whether or not the call succeeded.
                break
            }
        }
    }

    /**
     * Order matters. The ad is created and loaded, then the views are bound, then one mode runs.
     * In RAM mode the list is gathered before anim_progressBar because its size sets the duration.
     * The adapter is attached before the loop, and the handler exists before startRepeatingTask.
     * Both RAM branches differ only in where the list comes from.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        ly = inflater
        mInterstitialAd = InterstitialAd(context)
        // Inflate the layout for this fragment
        v = inflater.inflate(R.layout.fragment_is_cleaning, container, false)
        mv = v
        // The arguments bundle is required. A value of 0 selects RAM and any other value selects
        // storage; only 1 resets the page title when the button is clicked.
        val ram_or_disk = this.arguments!!.getInt("drive_ram", 0)
        val mProgressBar = v.findViewById(R.id.iscleaning_progressBar) as ProgressBar

        mProgressBar.progress = 0
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000")
        mInterstitialAd.loadAd(AdRequest.Builder().build())
        mInterstitialAd.setAdListener(object : AdListener() {
            override fun onAdLoaded() {
            }

            override fun onAdFailedToLoad(errorCode: Int) {
                Log.d("Error", errorCode.toString())
            }

            override fun onAdOpened() {
                Log.d("Error", "")
            }

            override fun onAdLeftApplication() {
                Log.d("Error", "")
            }

            override fun onAdClosed() {
                Log.d("Error", "")
            }
        })
        lowText = mv.findViewById<TextView>(R.id.isCleaningCLEANINGTEXT)
        upText = mv.findViewById<TextView>(R.id.iscleaning_percent2)
        isCleaningPercent = v.findViewById(R.id.iscleaning_percent) as TextView
        isCleaningButton = v.findViewById(R.id.isCleaningButton) as Button
        // The button reads as cancel in both modes; its click handler is attached further down.
        isCleaningButton!!.text = resources.getString(R.string.isCleaningCancel)

        mgif = mv.findViewById(R.id.processFrame)
        endImage = mv.findViewById(R.id.isCleaningEnd)

        // Tints the bar's drawable white.
        mProgressBar.progressDrawable.setColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN)
        if (ram_or_disk == 0) {
            lowText.text = MainActivity.fullUpperString(resources.getString(R.string.statusListBoost))
            molV = v.findViewById(R.id.isCleaningListView) as ListView

            cleaningDone = false
            if (Build.VERSION.SDK_INT >= 21) {
                getUsageStatsForegroundActivityName(v)
                anim_progressBar(mProgressBar, v)
                populateListView()
                mHandler = Handler()
                startRepeatingTask()
            } else {
                clearMem(v)
                anim_progressBar(mProgressBar, v)
                populateListView()
                mHandler = Handler()
                startRepeatingTask()
            }
        } else {
            lowText.text = resources.getString(R.string.isCleaningCleaning)
            MainActivity.refPageID.text = MainActivity.firstLetterMaj(resources.getString(R.string.statusListHardDrive))
            anim_progressBarDrive(mProgressBar, v)
            // Runs on the main thread right after the drive animation starts.
            clearDrive()
        }

        // Hands control back to MainActivity. In storage mode with value 1, it first restores the
        // page title set above.
        isCleaningButton!!.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                if (ram_or_disk == 1)
                    MainActivity.refPageID.text = resources.getString(R.string.memoryMemory)
                MainActivity.closeButton()
            }
        })

        // One-shot flag: the first time this screen is created, firstTimeMain is hidden.
        if (MainActivity.firstTimeMemStatus) {
            MainActivity.firstTimeMemStatus = false
            MainActivity.firstTimeMain.visibility = View.GONE
        }
        return v
    }

    private fun populateElemList() {

    }

    /**
     * Built over myElem itself, so removals from myElem appear after notifyDataSetChanged. Rows
     * are inflated with the stored ly and reused through convertView.
     */
    private inner class MyListAdapter : ArrayAdapter<iscleaning_list_item> {
        constructor() : super(getActivity()!!.applicationContext, R.layout.iscleaning_item_list, myElem) {

        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var itemView: View?
            itemView = convertView
            val layout: RelativeLayout

            if (itemView == null) {
                itemView = ly.inflate(R.layout.iscleaning_item_list, parent, false)
            }
            layout = itemView!!.findViewById(R.id.iscleaningLayoutHiden)
            // The top row gets the done icon and its hidden layout collapsed; a recycled row
            // elsewhere gets them back as the layout has them.
            if (position == 0) {
                itemView.findViewById<ImageView>(R.id.iscleaningallRight).setImageResource(R.mipmap.ico_valideof)
                layout.visibility = View.GONE
            } else {
                itemView.findViewById<ImageView>(R.id.iscleaningallRight).setImageDrawable(null)
                layout.visibility = View.VISIBLE
            }
            // Reads myElem directly; it is the same list the adapter holds.
            val listItem = myElem[position]
            itemView.findViewById<ImageView>(R.id.iscleaningItemPicture).setImageDrawable(listItem.img)
            val txtV = itemView.findViewById<TextView>(R.id.isCleaningItemText)
            txtV.text = listItem.txt
            return itemView
        }

    }

    companion object {
        /**
         * 1000 free blocks × 4096 gives 4 096 000.
         */
        fun getAvailableSpaceInBytes(): Long {
            // Measures the primary external storage directory.
            val externalDirectory = Environment.getExternalStorageDirectory()
            val stat = StatFs(externalDirectory.path)

            // availableBlocks is widened to Long before multiplying: 1,000,000 blocks × 4096 =
            // 4,096,000,000, which is past Int's 2,147,483,647.
            return stat.availableBlocks.toLong() * stat.blockSize
        }
    }
}
