/*
 * Robolectric tests of the memory page, RAM and drive cleaning, the rate prompt and the chargeAlgo
 * note rules. CacheRequests replaces the package manager's cache-freeing call and records the size
 * asked for. Helpers seed SharedPreferences, launch MainActivity into m through Device.startMain
 * and read its views. start must run before any view helper, since m is lateinit. click idles 1500
 * ms after a click so that delayed steps finish; tap does not, so state can be checked before they
 * run.
 */
package com.fenvetec.natage

import android.app.*
import android.app.AppOpsManager.MODE_ALLOWED
import android.app.usage.UsageStatsManager
import android.content.*
import android.content.DialogInterface.*
import android.content.pm.*
import android.database.DataSetObserver
import android.graphics.*
import android.graphics.drawable.*
import android.net.Uri
import android.os.*
import android.provider.Settings
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.view.View
import android.widget.*
import layout.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.*
import org.robolectric.shadows.*
import org.robolectric.shadows.ShadowUsageStatsManager.UsageStatsBuilder
import java.util.Calendar

// Robolectric runs view animations out at the next looper idle, moving the clock 15 ms a frame.
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [MemoryCleaningTest.CacheRequests::class])
class MemoryCleaningTest {
    /** The system side of freeStorageAndNotify: records the size asked for. */
    @Implements(value = ApplicationPackageManager::class, isInAndroidSdk = false)
    class CacheRequests : ShadowApplicationPackageManager() {
        /**
         * Records the size only. The observer is not called.
         */
        @Implementation
        override fun freeStorageAndNotify(uuid: String?, size: Long, o: IPackageDataObserver?) { asked = size }
        /**
         * Kept in the companion so the test can read it without the shadow instance. Reset to 0
         * before use.
         */
        companion object { var asked = 0L }
    }

    /**
     * A getter, so each access reads the application of the current test.
     */
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Read once per test instance. Seeds use today - gap to stand for earlier days.
     */
    private val today = Calendar.getInstance().get(Calendar.DAY_OF_YEAR)
    private lateinit var m: MainActivity
    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)
    private fun cycle(key: String) = prefs("longCycle").getInt(key, -1)
    /**
     * commit() writes synchronously, so the next read or launch sees the values.
     */
    private fun seed(name: String, vararg kv: Pair<String, Int>) =
            prefs(name).edit().apply { kv.forEach { putInt(it.first, it.second) } }.commit()

    /** MainActivity after its splash; the launch adds one to timeOpen. */
    private fun start(action: String? = null, timeOpen: Int = 1) {
        // stillOpen goes back to 0 as well, so a rate answer from an earlier run does not affect
        // this one.
        seed("longCycle", "timeOpen" to timeOpen, "stillOpen" to 0)
        MainActivity.firstTimeMemStatus = false
        m = Device.startMain(Intent(app, MainActivity::class.java).setAction(action))
    }

    private fun tap(id: Int) = m.findViewById<View>(id).performClick()
    private fun click(id: Int) = tap(id).also { Device.runFor(1500) }
    private fun text(id: Int) = m.findViewById<TextView>(id).text.toString()
    private fun shown(id: Int) = m.findViewById<View>(id).visibility == View.VISIBLE
    private fun frag(id: Int) = m.supportFragmentManager.findFragmentById(id)
    /**
     * The latest AlertDialog the shadow saw, or null if none was shown since the last reset.
     */
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()
    /**
     * Sets the usage-stats app-op for this package's uid, which decides whether RAM cleaning may
     * start.
     */
    private fun usageAccess(mode: Int) = shadowOf(app.getSystemService(AppOpsManager::class.java))
            .setMode(AppOpsManager.OPSTR_GET_USAGE_STATS, app.applicationInfo.uid, app.packageName, mode)

    private fun bar(id: Int) = m.findViewById<ProgressBar>(id)
    /**
     * The colour comes from the PorterDuffColorFilter on the progress layer. The cast fails if the
     * colour was set another way.
     */
    private fun colour(id: Int) = ((bar(id).progressDrawable as LayerDrawable)
            .findDrawableByLayerId(android.R.id.progress).colorFilter as PorterDuffColorFilter).color

    /** The cleaning screen in the bar-less container, in RAM (0) or drive (1) mode. */
    private fun assertCleaning(driveRam: Int) {
        // Cleaning shows in the bar-less container with its mode in the drive_ram argument, and
        // the toolbar is hidden.
        val c = R.id.fragment_containerWhitoutBar
        assertTrue(frag(c) is isCleaning && frag(c)!!.arguments!!.getInt("drive_ram") == driveRam && shown(c) && !shown(R.id.mytoolbar))
        // Drive mode: storage title and panel; RAM mode: the app list.
        if (driveRam == 1) assertTrue(text(R.id.refPageID) == "Hard drive" && shown(R.id.drive_rela))
        else assertTrue(m.findViewById<ListView>(R.id.isCleaningListView).adapter != null && !shown(R.id.drive_rela))
    }

    /**
     * Only a prompt that is showing and titled "Rate us" counts.
     */
    private fun rateDialog(): AlertDialog? = dialog()?.takeIf { it.isShowing && shadowOf(it).title == "Rate us" }

    @Test
    fun memoryPageShowsUsedAndFree() {
        Device.setUp() // RAM 4 GB with 1.5 GB free, storage 64 GB with 16 GB free
        // Static fields, zeroed so the last assertion shows this page wrote them.
        memory.ramAtStart = 0; memory.driveAtStart = 0
        start()
        click(R.id.cbut)
        // memoryPercentID is the drive: 48 of 64 GB used is 75%, with 16 GB free. memoryPercentID2
        // is RAM: 2.5 of 4 GB used is 62.5%, shown as 63%, with 1.5 GB free.
        assertEquals(listOf("75%", "63%", "16 GB", "1.5 GB"),
                listOf(R.id.memoryPercentID, R.id.memoryPercentID2, R.id.memoryNbGBID, R.id.memoryNbGBID2).map { text(it) })
        // Progress is the rounded percent times 100, so RAM shows 6300, not 6250.
        assertEquals(listOf(7500, 6300), listOf(bar(R.id.memoryProgressBar).progress, bar(R.id.memoryProgressBar2).progress))
        // The drive at 75% is red. RAM at 63% is orange.
        assertEquals(listOf(Color.RED, 0xFFFF9C07.toInt()), listOf(colour(R.id.memoryProgressBar), colour(R.id.memoryProgressBar2)))
        assertEquals(listOf(3 * Device.GB / 2, 16 * Device.GB), listOf(memory.ramAtStart, memory.driveAtStart))
    }

    @Test
    fun memoryBarsColourBands() {
        Device.setUp()
        start()
        val orange = 0xFFFF9C07.toInt()
        // RAM used %, drive used %, RAM bar colour, drive bar colour
        for ((ram, drive, ramColour, driveColour) in listOf(listOf(70, 30, Color.RED, Color.GREEN),
                listOf(30, 70, Color.GREEN, Color.RED), listOf(69, 31, orange, orange), listOf(31, 69, orange, orange))) {
            // 100 MB of RAM and 100000 blocks, so each used percent maps to 1 MB or 1000 blocks.
            Device.setUp(totalRam = 100L shl 20, availRam = (100L - ram) shl 20, storageBlocks = 100000, freeBlocks = (100 - drive) * 1000)
            // Leaving the memory page and coming back rebuilds it with the new figures.
            click(R.id.abut)
            click(R.id.cbut)
            assertEquals("$ram% $drive%", text(R.id.memoryPercentID2) + " " + text(R.id.memoryPercentID))
            // Both bars: 70% is red, 69% and 31% are orange, and 30% is green.
            assertEquals("$ram% $drive%", listOf(ramColour, driveColour), listOf(colour(R.id.memoryProgressBar2), colour(R.id.memoryProgressBar)))
        }
    }

    @Test
    fun ramBoostAsksUsageAccessOrCleansRam() {
        Device.setUp()
        // The three starts: boost button, first-run overlay, MainActivity launched with "memory_ram".
        for (way in 0..2) for (granted in listOf(false, true)) {
            usageAccess(if (granted) MODE_ALLOWED else AppOpsManager.MODE_IGNORED)
            // The last cleaning was yesterday, with note 5 and series 8. The note changes only
            // when a cleaning actually runs.
            seed("chargeAlgo", "chargeJourActuel" to today - 1, "noteCharge" to 5, "chargeSeries" to 8)
            val case = "$way $granted"
            if (way == 2) start("memory_ram") else {
                if (way == 0) start() else {
                    // With no timeOpen, this launch is a first run, so the overlay's RAM entry
                    // exists.
                    prefs("longCycle").edit().clear().commit()
                    m = Device.startMain()
                }
                click(R.id.cbut)
                tap(if (way == 0) R.id.memoryButton2 else R.id.firstTimeMemTotalClick)
                // The overlay shows until its animation ends, at the next idle.
                if (!granted) assertTrue(case, shown(R.id.backaccess) && !shown(R.id.memoryRelative))
                // This idle ends the overlay animation and carries out the boost.
                Device.runFor(0)
            }
            if (granted) assertCleaning(0)
            else assertEquals(case, Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(app).nextStartedActivity.action)
            // Granted: the cleaning is noted and the note goes from 5 to 8. Denied: it stays 5.
            assertEquals(case, if (granted) 8 else 5, prefs("chargeAlgo").getInt("noteCharge", 0))
        }
    }

    @Test
    fun storageCleanOpensDriveCleaning() {
        Device.setUp()
        start()
        click(R.id.cbut)
        tap(R.id.memoryButton)
        // The drive cleaning asks for a disclaimer first. Nothing opens until the positive button.
        assertEquals("Disclaimer", shadowOf(dialog()).title)
        assertNull(frag(R.id.fragment_containerWhitoutBar))
        dialog().getButton(BUTTON_POSITIVE).performClick()
        Device.runFor(0)
        assertCleaning(1)
        // A launch with the "memory_hard" action goes straight to drive cleaning.
        start("memory_hard")
        assertCleaning(1)
    }

    @Test
    fun ramCleaningListsKillsAndCountsDownRecentApps() {
        Device.setUp()
        val labels = listOf("Alpha", "Beta", "Gamma")
        val pkgs = labels.map { "com.example.$it" }
        val pm = shadowOf(app.packageManager)
        // Three installed packages with a label, an icon and usage stats. Their last-used times of
        // 1, 2 and 3 ms give them an order.
        for ((i, pkg) in pkgs.withIndex()) {
            pm.installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = labels[i] }
            })
            pm.setApplicationIcon(pkg, ColorDrawable(i))
            shadowOf(app.getSystemService(UsageStatsManager::class.java)).addUsageStats(UsageStatsManager.INTERVAL_DAILY,
                    UsageStatsBuilder.newBuilder().setPackageName(pkg).setLastTimeStamp(Long.MAX_VALUE).setLastTimeUsed(i + 1L).build())
        }
        usageAccess(MODE_ALLOWED)
        // The launch raises timeOpen from 2 to 3. That is the count at which ratePromptConditions
        // shows the prompt, which is why the prompt appears at the end.
        start(timeOpen = 2)
        click(R.id.cbut)
        // The rows shown, then time and count at each change after the view is made.
        var rows = listOf<String>()
        val ticks = mutableListOf<Pair<Long, Int>>()
        // Registered before the tap, so the cleaning fragment's view creation is seen. It records
        // the rows then and each later row count, with the time since creation.
        m.supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, b: Bundle?) {
                val adapter = v.findViewById<ListView>(R.id.isCleaningListView)?.adapter ?: return
                val t0 = SystemClock.uptimeMillis()
                rows = (0 until adapter.count).map { (adapter.getItem(it) as iscleaning_list_item).txt }
                adapter.registerDataSetObserver(object : DataSetObserver() {
                    override fun onChanged() { ticks += SystemClock.uptimeMillis() - t0 to adapter.count }
                })
            }
        }, false)
        tap(R.id.memoryButton2)
        // Free RAM rises from 1.5 GB to 2 GB, which the screen reports as freed.
        Device.setUp(availRam = 2 * Device.GB) // 512 MB freed
        Device.runFor(0)
        // Three apps; the first tick took a row off at once.
        assertTrue("$rows", rows.size == 2 && labels.containsAll(rows) && rows.distinct().size == 2)
        // The last package killed is one of the three.
        assertTrue(shadowOf(app.getSystemService(ActivityManager::class.java)).backgroundPackage in pkgs)
        assertEquals(listOf(1, 0), ticks.map { it.second })
        // 500 ms a row, plus up to a 15 ms frame each
        assertTrue("$ticks", ticks.withIndex().all { (k, t) -> t.first - 500 * (k + 1) in 0..15L * (k + 1) })
        assertEquals("512 MB freed", text(R.id.iscleaning_percent2))
        assertTrue(shown(R.id.endLayout) && rateDialog() != null)
        // The end button returns to the memory page in the bar container.
        click(R.id.isCleaningButton)
        assertTrue(frag(R.id.fragment_container) is memory)
        assertTrue(shown(R.id.fragment_container) && !shown(R.id.fragment_containerWhitoutBar))
    }

    @Test
    fun driveCleaningFreesCacheAndShowsSpace() {
        Device.setUp() // 64 GB storage, 16 GB free
        CacheRequests.asked = 0
        start(timeOpen = 2)
        click(R.id.cbut)
        tap(R.id.memoryButton)
        dialog().getButton(BUTTON_POSITIVE).performClick()
        // 5242880 blocks of 4096 bytes is 20 GB free.
        Device.setUp(freeBlocks = 5242880) // 20 GB free now
        val t0 = SystemClock.uptimeMillis()
        Device.runFor(0) // the 7 s progress runs out here, stepping the clock
        // The drive cleaning asks for Long.MAX_VALUE bytes.
        assertEquals(Long.MAX_VALUE, CacheRequests.asked)
        assertTrue(SystemClock.uptimeMillis() - t0 in 7000..7100)
        // 20 of 64 GB free is 31.25%, shown as 31%.
        assertEquals("31%", text(R.id.drive_iscleaning_RightText))
        // 20 GB free now minus 16 GB before is 4 GB.
        assertEquals("4 GB freed", text(R.id.iscleaning_percent2))
        assertTrue(shown(R.id.drive_rela) && rateDialog() != null)
    }

    /** A RAM cleaning from memory (no apps: it ends at once); [button] answers the prompt. */
    private fun cleanRam(timeOpen: Int, stillOpen: Int, button: Int = 0): AlertDialog? {
        seed("longCycle", "timeOpen" to timeOpen, "stillOpen" to stillOpen)
        // Clears earlier dialogs, so rateDialog sees only this run's prompt. With button 0 the
        // prompt is left unanswered.
        ShadowAlertDialog.reset()
        click(R.id.memoryButton2)
        val dialog = rateDialog()
        if (button != 0) dialog!!.getButton(button).performClick()
        click(R.id.isCleaningButton)
        return dialog
    }

    @Test
    fun ratePromptStoresAnswerAndOpensStore() {
        Device.setUp()
        usageAccess(MODE_ALLOWED)
        start()
        click(R.id.cbut)
        // Declining sets stillOpen to 2 and starts nothing.
        cleanRam(3, 0, BUTTON_NEGATIVE)
        assertEquals(2, cycle("stillOpen"))
        assertNull(shadowOf(app).nextStartedActivity)
        val store = "details?id=" + app.packageName
        cleanRam(3, 0, BUTTON_POSITIVE)
        // Accepting also sets stillOpen to 2 and opens the store app's market: link.
        assertEquals(2, cycle("stillOpen"))
        assertEquals(Uri.parse("market://$store"), shadowOf(app).nextStartedActivity.data)
        // No store app: the web page instead.
        val web = Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/$store"))
        shadowOf(app.packageManager).addResolveInfoForIntent(web, ResolveInfo().apply {
            activityInfo = ActivityInfo().apply { packageName = "web"; name = "Web" }
        })
        // From now on, startActivity fails for intents nothing resolves, so the market: link fails
        // and the registered web link is used.
        shadowOf(app).checkActivities(true)
        cleanRam(3, 0, BUTTON_POSITIVE)
        assertEquals(web.data, shadowOf(app).nextStartedActivity.data)
    }

    @Test
    fun ratePromptConditions() {
        Device.setUp()
        usageAccess(MODE_ALLOWED)
        start()
        click(R.id.cbut)
        // timeOpen, stillOpen -> prompt shown, timeOpen after
        for ((time, still, shown, after) in listOf(listOf(2, 0, 0, 2), listOf(5, 2, 0, 5), listOf(5, 1, 0, 5), listOf(3, 0, 1, 0)))
            // Cases: (2, 0) gives no prompt. (5, 2) and (5, 1) give no prompt and keep timeOpen.
            // (3, 0) shows the prompt and resets timeOpen to 0. cleanRam seeds timeOpen directly,
            // with no launch adding one.
            assertEquals("$time $still", listOf(shown == 1, after), listOf(cleanRam(time, still) != null, cycle("timeOpen")))
    }

    @Test
    fun noteCleaningDayAndSeriesRules() {
        Device.setUp()
        start()
        click(R.id.cbut)
        // days since the last cleaning, old note, old series -> new note, new series
        for ((gap, note, series, newNote, newSeries) in listOf(listOf(0, 5, 8, 5, 8), listOf(1, 7, 12, 10, 13),
                listOf(1, 7, 2, 4, 3), listOf(1, 7, 6, 6, 7), listOf(2, 7, 9, 8, 9), listOf(5, 7, 9, 7, 8),
                listOf(4, 3, 9, 4, 5))) {
            // Cases: a gap of 0 changes nothing. A gap of 1 always raises the series by one, and
            // the note follows it (12→10, 2→4, 6→6). A gap of 2 adds one to the note. Gaps of 4
            // and 5 lower the series. In every case the cleaning day becomes today.
            seed("chargeAlgo", "chargeJourActuel" to today - gap, "noteCharge" to note, "chargeSeries" to series)
            // The cleaning is noted when the button is pressed, before the disclaimer. Declining
            // then leaves only that note.
            tap(R.id.memoryButton) // notes the cleaning, then asks
            dialog().getButton(BUTTON_NEGATIVE).performClick()
            assertEquals("gap $gap series $series", listOf(today, newNote, newSeries),
                    listOf("chargeJourActuel", "noteCharge", "chargeSeries").map { prefs("chargeAlgo").getInt(it, 0) })
        }
    }
}
