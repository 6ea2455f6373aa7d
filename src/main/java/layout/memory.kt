/*
 * A fragment that shows how full the external storage and the RAM are, and starts a RAM or storage
 * cleaning through MainActivity.cleaningActivity. onCreateView inflates the layout, loads the
 * shared font and calls statMemory, which fills two percent labels, two sizes and two animated
 * bars. It also records the free bytes in the companion's static fields. The boost button, the
 * first-run tutorial tap and an "action" argument of "ram" all follow the same path. On Lollipop
 * and later, if usage-stats access is missing, it shows an overlay that leads to the usage access
 * settings; otherwise it calls notecleaning and then cleaningActivity(0). The clean button and an
 * "action" of "hard" end in cleaningActivity(1).
 */
package layout

import android.annotation.TargetApi
import android.app.Activity
import android.app.ActivityManager
import android.app.AlertDialog
import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Color
import android.graphics.Typeface
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.StatFs
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.fenvetec.natage.MainActivity
import com.fenvetec.natage.ProgressBarAnimation
import com.fenvetec.natage.R

import java.util.Calendar

class memory : Fragment() {
    /**
     * Created in onCreateView before statMemory runs, because statMemory sets it on every label.
     * Reading it before then throws UninitializedPropertyAccessException.
     */
    internal lateinit var sfDisplay: Typeface

    internal lateinit var ly: LayoutInflater

    /********************************
     * gestion drive
     */

    private fun getAvailableSpaceInBytes(): Long {
        val root = Environment.getExternalStorageDirectory()
        val availableSpace: Long
        val stat = StatFs(root.path)
        val availableBlocks = stat.availableBlocks.toLong()
        // toLong() comes before the multiply so the product does not overflow Int. 2,000,000
        // blocks × 4096 bytes ≈ 8.2e9, past Int's 2.1e9.
        availableSpace = availableBlocks * stat.blockSize
        return availableSpace
    }

    /**
     * Total bytes of the external storage volume, computed as block count times block size, with
     * the same Long widening as the method above. statMemory divides by this value.
     */
    private fun getTotalSpaceInBytes(): Long {
        val root = Environment.getExternalStorageDirectory()
        val totalSpace: Long
        val stat = StatFs(root.path)
        val totalBlocks = stat.blockCount.toLong()
        totalSpace = totalBlocks * stat.blockSize
        return totalSpace
    }


    /**************
     *  animation *
     **************/
    private fun anim_progressBar(memPerm: ProgressBar, memDyn: ProgressBar, memPermAim: Int, memDynAim: Int) {
        // Each bar's max is 10000, so a percentage is scaled by 100. A drive at 63 percent
        // animates up to 6300 of 10000. The animation starts from -2000f and runs for 1200 ms.
        val anim = ProgressBarAnimation(memPerm, -2000f, memPermAim*100f)
        memPerm.max =  10000
        anim.duration = 1200
        memPerm.startAnimation(anim)

        val anim2 = ProgressBarAnimation(memDyn,-2000f,memDynAim*100f)
        memDyn.max =  10000
        anim2.duration = 1200
        memDyn.startAnimation(anim2)
    }

    /*********************************
    * stat de la memoire et du drive *
    *********************************/
    private fun statMemory(rootViewMemory: View) {

        val this_Activity :Activity = this.activity!!

        // MemoryInfo is filled in place by getMemoryInfo. availMem and totalMem are byte counts
        // for the whole device, not for this app.
        val activityManager = this_Activity.applicationContext!!.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        val freeMemory = memoryInfo.availMem
        val memoryAvailable: Long = memoryInfo.availMem
        // 1.5 GB available of 4 GB gives 150/4 = 37
        // after integer division, so 63 is shown. A totalMem of zero would throw
        // ArithmeticException.
        val usedPercentRam = 100 - (memoryAvailable * 100) / memoryInfo.totalMem
        // The drive percentage is computed the same way as the RAM one: used is 100 minus the
        // available share, after integer division.
        val usedPercentDrive = 100 - (getAvailableSpaceInBytes() * 100) / getTotalSpaceInBytes()

        // Available space is read again here for the size label. It is not reused from the
        // percentage line above.
        val driveAva = getAvailableSpaceInBytes()

        val headtv = rootViewMemory.findViewById(R.id.memoryTopTextID) as TextView
        headtv.typeface = sfDisplay
        val sInMem = resources.getString(R.string.statusListHardDrive)
        headtv.text = MainActivity.firstLetterMaj(sInMem)

        val headtv2 = rootViewMemory.findViewById(R.id.memoryTopTextID2) as TextView
        headtv2.typeface = sfDisplay
        headtv2.text = resources.getString(R.string.memoryMemory)

        val spaceLeftText = rootViewMemory.findViewById(R.id.memorySpaceLeftText) as TextView
        spaceLeftText.typeface = sfDisplay
        spaceLeftText.text = resources.getString(R.string.memorySpaceLeft)
        val spaceLeftText2 = rootViewMemory.findViewById(R.id.memorySpaceLeftText2) as TextView
        spaceLeftText2.typeface = sfDisplay
        spaceLeftText2.text = resources.getString(R.string.memorySpaceLeft)


        val nbGbView = rootViewMemory.findViewById(R.id.memoryNbGBID) as TextView
        nbGbView.typeface = sfDisplay

        val nbGbView2 = rootViewMemory.findViewById(R.id.memoryNbGBID2) as TextView
        nbGbView2.typeface = sfDisplay

        val percentView = rootViewMemory.findViewById(R.id.memoryPercentID) as TextView
        percentView.typeface = sfDisplay

        val percentView2 = rootViewMemory.findViewById(R.id.memoryPercentID2) as TextView
        percentView2.typeface = sfDisplay

        val memoryProgressBar = rootViewMemory.findViewById(R.id.memoryProgressBar) as ProgressBar
        val memoryProgressBar2 = rootViewMemory.findViewById(R.id.memoryProgressBar2) as ProgressBar

        memoryProgressBar.progress =0
        memoryProgressBar2.progress =0

        // The Long percentages are narrowed to Int. They stay within 0..100 when available space
        // is no larger than total space.
        val ram = usedPercentRam.toInt()
        val drive = usedPercentDrive.toInt()

        // The drive value goes to the first bar and the RAM value to the second, matching memPerm
        // and memDyn in anim_progressBar.
        anim_progressBar(memoryProgressBar,memoryProgressBar2,drive,ram)

        // The tint bands are: 70 and above gets Color.RED, 31 to 69 gets 0xFFFF9C07, and 30 or
        // below gets Color.GREEN. For example, 63 falls in the middle band, 30 in the low band and
        // 70 in the high band. The same bands are applied to the RAM bar below.
        if(drive>=70)
            memoryProgressBar.progressDrawable.setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.SRC_IN)
        else if (drive<70 && drive>30)
            memoryProgressBar.progressDrawable.setColorFilter(0xFFFF9C07.toInt(), android.graphics.PorterDuff.Mode.SRC_IN)
        else if (drive<=30)
            memoryProgressBar.progressDrawable.setColorFilter(android.graphics.Color.GREEN, android.graphics.PorterDuff.Mode.SRC_IN)

        if(ram>=70)
            memoryProgressBar2.progressDrawable.setColorFilter(Color.RED, android.graphics.PorterDuff.Mode.SRC_IN)
        else if (ram<70 && ram>30)
            memoryProgressBar2.progressDrawable.setColorFilter(0xFFFF9C07.toInt(), android.graphics.PorterDuff.Mode.SRC_IN)
        else if (ram<=30)
            memoryProgressBar2.progressDrawable.setColorFilter(android.graphics.Color.GREEN, android.graphics.PorterDuff.Mode.SRC_IN)

        percentView.text = drive.toString() + "%"
        percentView2.text = ram.toString() + "%"

        nbGbView.text = status.bytesToHuman(driveAva)
        nbGbView2.text = status.bytesToHuman(freeMemory)

        // Stores free RAM and free drive bytes in the companion object when the view is built. The
        // values stay readable without an instance of this fragment.
        ramAtStart = freeMemory
        driveAtStart = driveAva
    }

    /********************************
     * vider ram drive
     */
    private fun clearDrive() {
        val this_Activity :Activity = this.activity!!
        val mPackageManager = this_Activity.packageManager
        val declaredMethods = mPackageManager.javaClass.declaredMethods
        for (method in declaredMethods) {
            if (method.name == "freeStorageAndNotify") {
                try {
                    val desiredFreeStorage = java.lang.Long.MAX_VALUE
                    method.invoke(mPackageManager, desiredFreeStorage, null)
                } catch (ignored: Exception) {
                }

                break
            }
        }
    }

    private fun clearMem() {
        val this_Activity :Activity = this.activity!!

        val mngr = this_Activity.getSystemService(Activity.ACTIVITY_SERVICE) as ActivityManager

        val processes: List<ActivityManager.RunningAppProcessInfo>? = mngr.runningAppProcesses
        if (processes != null) {
            for (process in processes) {
                val pkgList = process.pkgList

                println(process.processName)
                println("----")

                if (process.processName.startsWith("com.sec")) continue
                // background processes, and any google process whatever its importance
                if (process.importance > 150 || process.processName.contains("google")) {
                    for (pkg in pkgList) {
                        mngr.killBackgroundProcesses(pkg)
                    }
                }
            }
        }
    }

    /*************************************
     ********* notecleaning ***************
     ************************************/

    internal fun notecleaning(){
        // All state lives in the "chargeAlgo" preferences. A stored day of the year, a streak
        // count ("chargeSeries") and a note ("noteCharge") are kept together and rewritten here.
        var memt = this.activity!!.getSharedPreferences("chargeAlgo", Context.MODE_PRIVATE)
        var memSharedEditor = memt.edit()

        var calendar = Calendar.getInstance()
        var easyCal =  calendar.get(Calendar.DAY_OF_YEAR)
        // The stored day defaults to today, so the first call ever matches the current day. It
        // then only writes the day.
        var jourMax =  memt.getInt("chargeJourActuel",easyCal)
        var noteOld =  memt.getInt("noteCharge",7)
        var nbSerie =  memt.getInt("chargeSeries",7)
        var noteNew = 0
        // Each call on the same day leaves the note and streak unchanged. Only the first call on a
        // new day updates them.
        if (easyCal != jourMax){
            // A gap of more than one day costs half the gap, using integer division. For example,
            // stored day 100, streak 7 and today 105 give 5/2 = 2 days lost, so the streak becomes
            // 5. The note becomes 5, and the stored streak becomes 6. From day 100 to day 101
            // there is no loss: the note becomes 7 and the streak 8.
            if (jourMax+1 < easyCal ){
                var chargenbJourperdu = (easyCal - jourMax)/2
                nbSerie -= chargenbJourperdu
                // If the previous note was below 4, the streak is reset to 4 after the deduction,
                // whatever the gap.
                if (noteOld<4)
                    nbSerie = 4
                memSharedEditor.putInt("chargeSeries",nbSerie)
            }
            // The note is the streak clamped to the range 4..10.
            if (nbSerie<4) noteNew = 4 else noteNew = nbSerie
            if (noteNew>10) noteNew = 10
            memSharedEditor.putInt("noteCharge",noteNew)
            // This second put of "chargeSeries" overrides the one above. The streak written is
            // always the value after the increment.
            nbSerie +=1
            memSharedEditor.putInt("chargeSeries",nbSerie)
        }
        // DAY_OF_YEAR restarts at 1 in January. Day 1 after day 365 therefore fails the jourMax+1
        // < easyCal test and is handled like a consecutive day.
        memSharedEditor.putInt("chargeJourActuel",easyCal)
        // commit writes synchronously before returning, so the new note is stored before
        // cleaningActivity is called.
        memSharedEditor.commit()
    }



    /*********************************
     * ACTIVITY                        *
     * *****************************/

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?): View? {

        // Inflate the layout for this fragment

        MainActivity.mainRelative.setVisibility(View.GONE  )
        // The main activity's relative layout is hidden and its animation stopped while this
        // fragment is shown.
        MainActivity.mainRelative.clearAnimation()

        // The font must be loaded before statMemory, because statMemory applies sfDisplay to its
        // labels.
        sfDisplay = Typeface.createFromAsset(this.activity!!.applicationContext!!.assets, "fonts/SanFranciscoDisplay-Medium.otf")
        ly = inflater
        val rootViewMemory: View
        rootViewMemory = inflater.inflate(R.layout.fragment_memory, container, false)

        statMemory(rootViewMemory)




        val l_access = rootViewMemory.findViewById(R.id.backaccess) as RelativeLayout

        val mainImage = rootViewMemory.findViewById(R.id.mainImage) as ImageView

        val memoryBoostButton = rootViewMemory.findViewById(R.id.memoryButton2) as Button
        val memoryBoostButtonRelative = rootViewMemory.findViewById(R.id.memoryRelative) as RelativeLayout
        memoryBoostButton.typeface = sfDisplay
        val stBoosterRam = resources.getString(R.string.statusListBoost)
        memoryBoostButton.text = MainActivity.fullUpperString(stBoosterRam)

        // On the first run the tutorial overlay is shown, and its image plays the bottom_top_anim
        // animation.
        if (MainActivity.firstTimeMemStatus ) {
            val mainTutoDu = rootViewMemory.findViewById(R.id.relativeMainTutoMemory) as RelativeLayout
            mainTutoDu.visibility = View.VISIBLE
            val tapher = rootViewMemory.findViewById(R.id.tapherememory) as TextView
            tapher.text = resources.getString(R.string.tutoappuie)
            tapher.typeface = sfDisplay
            val mainTutoMemory = rootViewMemory.findViewById(R.id.main_tuto_memory) as ImageView
            val mAnimationbt2 = AnimationUtils.loadAnimation(this.activity!!.applicationContext, R.anim.bottom_top_anim)
            mainTutoMemory.startAnimation(mAnimationbt2)
        }

        // The "action" argument lets the caller start a cleaning directly. "ram" follows the same
        // path as the boost button, and "hard" goes straight to cleaningActivity(1).
        val arg = this.getArguments()
        if (arg!= null){
            var argRam = arg.getString("action")
            if (argRam == "ram") {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                    // Without usage-stats access, the boost button is hidden and the access
                    // overlay is shown instead. Cleaning does not start on this path.
                    if (needPermissionForBlocking(this.activity!!.applicationContext)){
                        memoryBoostButtonRelative.visibility = View.INVISIBLE
                        l_access.visibility = View.VISIBLE
                        // Tapping the overlay restores the boost button and opens the system usage
                        // access settings screen.
                        l_access.setOnClickListener {
                            memoryBoostButtonRelative.visibility = View.VISIBLE
                            l_access.visibility = View.GONE
                            val intent = Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                            startActivity(intent)
                        }
                        val mAnimation = AnimationUtils.loadAnimation(this.activity!!.applicationContext, R.anim.anim_main)
                        mainImage.startAnimation(mAnimation)
                        // When the anim_main animation on mainImage ends, the overlay is also
                        // dismissed and the settings screen opened, even if the user never taps
                        // it.
                        mAnimation.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationEnd(arg0: Animation) {
                                l_access.visibility = View.GONE
                                memoryBoostButtonRelative.visibility = View.VISIBLE
                                val intent = Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                                startActivity(intent)
                            }
                            override fun onAnimationRepeat(arg0: Animation) {
                            }
                            override fun onAnimationStart(arg0: Animation) {
                            }
                        })
                    }
                    else{
                        // notecleaning runs before every cleaningActivity call, so the note is
                        // updated for the day the cleaning starts.
                        notecleaning()
                        MainActivity.cleaningActivity(0)
                    }
                }




                else{
                    notecleaning()
                    MainActivity.cleaningActivity(0)
                }
            }

            // This check is separate from the "ram" one. Only one of the two can match a given
            // string.
            if (arg.getString("action") == "hard") {
                notecleaning()
                MainActivity.cleaningActivity(1)
            }

        }

        // The permission check is repeated on each click, so access granted after a visit to
        // settings is seen on the next tap.
        memoryBoostButton.setOnClickListener {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
                if (needPermissionForBlocking(activity!!.applicationContext)){

                    memoryBoostButtonRelative.visibility = View.INVISIBLE
                    l_access.visibility = View.VISIBLE
                    l_access.setOnClickListener {
                        memoryBoostButtonRelative.visibility = View.VISIBLE
                        l_access.visibility = View.GONE
                        val intent = Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                        startActivity(intent)
                    }

                    val mAnimation = AnimationUtils.loadAnimation(activity!!.applicationContext, R.anim.anim_main)
                    mainImage.startAnimation(mAnimation)
                    mAnimation.setAnimationListener(object : Animation.AnimationListener {
                        override fun onAnimationEnd(arg0: Animation) {
                            l_access.visibility = View.GONE
                            memoryBoostButtonRelative.visibility = View.VISIBLE
                            val intent = Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                            startActivity(intent)
                        }
                        override fun onAnimationRepeat(arg0: Animation?) {}
                        override fun onAnimationStart(arg0: Animation?) {}
                    })
                }else {
                    notecleaning()
                    MainActivity.cleaningActivity(0)
                }
            }

            else{
                notecleaning()
                MainActivity.cleaningActivity(0)
            }
        }

        val memoryCleanButton = rootViewMemory.findViewById(R.id.memoryButton) as Button
        memoryCleanButton.typeface = sfDisplay
        memoryCleanButton.text = resources.getString(R.string.memoryClean)
        // The layout is stored in the companion's static mr field, which stays reachable after
        // this call returns.
        mr = rootViewMemory.findViewById(R.id.memoryLinear) as LinearLayout
        memoryCleanButton.setOnClickListener {
            // notecleaning runs before the confirmation dialog, so the note is updated even when
            // the user picks the cancel button.
            notecleaning()
            AlertDialog.Builder(activity!!).setTitle(resources.getString(R.string.disclaimerTitle))
                    .setMessage(resources.getString(R.string.disclaimerText))
                    .setNegativeButton(resources.getString(R.string.leaveCancel), null)
                    .setPositiveButton(resources.getString(R.string.memoryClean)) { _, _ ->
                        MainActivity.cleaningActivity(1)
                    }.create().show()
        }
        // On the first run a bottom hint and a full-area tap target are shown. Tapping the target
        // follows the same permission-then-boost path as the boost button.
        if (MainActivity.firstTimeMemStatus) {
            val main = rootViewMemory.findViewById(R.id.firstTimebottommem) as RelativeLayout
            main.visibility = View.VISIBLE

            val res = rootViewMemory.findViewById(R.id.firstTimeMemTotalClick) as RelativeLayout
            res.visibility = View.VISIBLE
            res.setOnClickListener {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    if (needPermissionForBlocking(activity!!.applicationContext)) {

                        memoryBoostButtonRelative.visibility = View.INVISIBLE
                        l_access.visibility = View.VISIBLE
                        l_access.setOnClickListener {

                            memoryBoostButtonRelative.visibility = View.VISIBLE
                            l_access.visibility = View.GONE
                            val intent = Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                            startActivity(intent)
                        }

                        val mAnimation = AnimationUtils.loadAnimation(activity!!.applicationContext, R.anim.anim_main)
                        mainImage.startAnimation(mAnimation)
                        mAnimation.setAnimationListener(object : Animation.AnimationListener {
                            override fun onAnimationEnd(arg0: Animation) {
                                l_access.visibility = View.GONE
                                memoryBoostButtonRelative.visibility = View.VISIBLE
                                val intent = Intent(android.provider.Settings.ACTION_USAGE_ACCESS_SETTINGS)
                                startActivity(intent)
                            }

                            override fun onAnimationRepeat(arg0: Animation?) {}
                            override fun onAnimationStart(arg0: Animation?) {}
                        })
                    } else {
                        notecleaning()
                        MainActivity.cleaningActivity(0)
                    }
                } else {
                    notecleaning()
                    MainActivity.cleaningActivity(0)
                }
             }
        }

        return rootViewMemory

    }

    /**
     * These static fields are shared by every instance. mr is set only in onCreateView and throws
     * if read before the first view is created.
     */
    companion object {
        lateinit var mr: LinearLayout
        /**
         * Both values hold bytes, not percentages. They are 0 until statMemory has run once.
         */
        var ramAtStart: Long = 0
        var driveAtStart: Long = 0

        /**
         * checkOpNoThrow and OPSTR_GET_USAGE_STATS need API 21. Callers in this class test for
         * LOLLIPOP before calling.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        fun needPermissionForBlocking(context: Context):Boolean {
            try {
                val packageManager = context.packageManager
                val applicationInfo = packageManager.getApplicationInfo(context.packageName, 0)
                val appOpsManager = context.getSystemService(Context.APP_OPS_SERVICE) as AppOpsManager
                // The usage-stats app op is checked for this app's own uid and package.
                // checkOpNoThrow returns a mode instead of throwing when the op is denied.
                val mode = appOpsManager.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, applicationInfo.uid, applicationInfo.packageName)
                // Only MODE_ALLOWED counts as granted. MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED
                // all return true, meaning access is still needed.
                return (mode != AppOpsManager.MODE_ALLOWED)

            } catch (e: PackageManager.NameNotFoundException) {
                // If this app's own package cannot be found, the method reports that permission is
                // needed.
                return true
            }


        }
    }
}
