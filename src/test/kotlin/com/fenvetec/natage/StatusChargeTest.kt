/*
 * Checks the status list, the flashlight switch, the charge page, the battery optimisation screen
 * and the bytesToHuman formatter by driving MainActivity and OptBatteryActivity through
 * Robolectric. Before each test the device is set up and MainActivity is marked as not on its
 * first run, so the app opens straight onto the status page. The tab helper clicks a bottom button
 * and runs the looper so the fragment swap completes; page then reports which fragment fills
 * fragment_container. Values the pages show come from shared preferences, traffic stats, battery
 * broadcasts and the shadow camera, each set up before the page is opened or revisited.
 */
package com.fenvetec.natage

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraManager
import android.os.BatteryManager
import android.os.SystemClock
import android.view.LayoutInflater
import android.view.View
import android.widget.ListView
import android.widget.Switch
import android.widget.TextView
import com.fenvetec.natage.thegame.OptBatteryActivity
import layout.charge
import layout.data
import layout.memory
import layout.status
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowTrafficStats

/** Jobs 5-8 (status page, flashlight switch, charge page, battery optimisation) and their rules. */
@RunWith(RobolectricTestRunner::class)
class StatusChargeTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before
    fun notFirstRun() {
        Device.setUp()
        // A timeOpen of 1 together with the cleared firstTimeMemStatus flag gives a non-first-run
        // MainActivity.
        app.getSharedPreferences("longCycle", Context.MODE_PRIVATE).edit().putInt("timeOpen", 1).commit()
        MainActivity.firstTimeMemStatus = false
    }

    private fun tab(m: MainActivity, id: Int) { m.findViewById<View>(id).performClick(); Device.runFor(100) }
    private fun page(m: MainActivity) = m.supportFragmentManager.findFragmentById(R.id.fragment_container)
    private fun list(m: MainActivity) = m.findViewById<ListView>(R.id.listV)
    /**
     * Uses the laid-out child when the list has one, otherwise binds a fresh view from the adapter
     * for that position.
     */
    private fun row(m: MainActivity, i: Int): View = list(m).let { it.getChildAt(i) ?: it.adapter.getView(i, null, it) }
    private fun text(v: View, id: Int) = v.findViewById<TextView>(id).text.toString()
    /**
     * Returns the class name of the next started activity, or null when nothing was started.
     */
    private fun started(m: android.app.Activity) = shadowOf(m).nextStartedActivity?.component?.className

    @Test
    fun statusPageShowsFiveRowsAndTheirTapsOpenPages() {
        val prefs = app.getSharedPreferences("data_info", Context.MODE_PRIVATE)
        // These stored totals are what the data row shows: 3.5 GB for mobile, and 700 MB
        // (700*1048576 bytes) for Wi-Fi.
        prefs.edit().putFloat("realMobile", 3.5f * Device.GB).putFloat("realWifi", 700f * 1048576).commit()
        // A non-zero mobile byte count since boot makes the data row show the mobile total.
        ShadowTrafficStats.setMobileRxBytes(5000)
        val m = Device.startMain()
        assertEquals(5, list(m).adapter.count)
        // 4 GB RAM with 1.5 GB free, 64 GB storage with 16 GB free (Device defaults).
        val ram = row(m, 0)
        // RAM: (4-1.5)/4 = 62.5% used, shown as 63%. 1.5 GB is the free amount.
        assertEquals(listOf("63%", "Memory used", "1.5 GB", "Available"), listOf(text(ram, R.id.status_left_text),
                text(ram, R.id.status_text_below), text(ram, R.id.status_memory_mb), text(ram, R.id.status_memory_availableText)))
        assertEquals(View.VISIBLE, ram.findViewById<View>(R.id.status_memory_availableText).visibility)
        assertEquals(listOf("3.5 GB", "Phone data used"), listOf(text(row(m, 1), R.id.status_left_text), text(row(m, 1), R.id.status_text_below)))
        val drive = row(m, 2)
        // Storage: (64-16)/64 = 75% used, with 16 GB left.
        assertEquals(listOf("75%", "Hard drive", "16 GB", "Space left"), listOf(text(drive, R.id.status_left_text),
                text(drive, R.id.status_text_below), text(drive, R.id.drive_gb_right), text(drive, R.id.drive_text_right)))
        assertEquals("2048", text(row(m, 3), R.id.status_left_text))
        val flash = row(m, 4)
        assertEquals(listOf("Flashlight", "Off"), listOf(text(flash, R.id.status_left_text), text(flash, R.id.status_text_below)))
        assertEquals(View.VISIBLE, flash.findViewById<View>(R.id.switch_compat).visibility)
        // No mobile bytes since boot: the status page shows the Wi-Fi total instead.
        ShadowTrafficStats.setMobileRxBytes(0)
        // Leaving for the charge tab and coming back rebuilds the status page, so it reads the
        // traffic count again.
        tab(m, R.id.bbut); tab(m, R.id.abut)
        assertEquals(listOf("700 MB", "Wi-Fi data used"), listOf(text(row(m, 1), R.id.status_left_text), text(row(m, 1), R.id.status_text_below)))
        // Rows 0, 1 and 2 open the memory, data and memory pages in turn; after each one the abut
        // tab has to bring back the status page.
        for ((i, page) in listOf(memory::class.java, data::class.java, memory::class.java).withIndex()) {
            list(m).performItemClick(null, i, i.toLong()); Device.runFor(100)
            assertEquals(page, page(m)!!.javaClass)
            tab(m, R.id.abut)
            assertEquals(status::class.java, page(m)!!.javaClass)
        }
        shadowOf(m).clearNextStartedActivities()
        // Row 3 leaves MainActivity and starts the game activity rather than swapping a fragment.
        list(m).performItemClick(null, 3, 3)
        assertEquals(com.fenvetec.natage.thegame.MainActivity::class.java.name, started(m))
    }

    @Test
    fun flashlightSwitchAsksForCameraThenDrivesTheTorch() {
        val m = Device.startMain()
        val flash = row(m, 4)
        val switch = flash.findViewById<Switch>(R.id.switch_compat)
        // No permission has been requested before the switch is first touched.
        assertNull(shadowOf(m).lastRequestedPermission)
        switch.isChecked = true
        assertTrue(shadowOf(m).lastRequestedPermission.requestedPermissions.contains(Manifest.permission.CAMERA))
        // While CAMERA is not granted, turning the switch on only asks for the permission and the
        // row keeps saying Off.
        assertEquals("Off", text(flash, R.id.status_text_below))
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val cameras = m.getSystemService(CameraManager::class.java)
        shadowOf(cameras).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
        // Alternates the switch so that every change, in both directions, must reach the torch of
        // camera "0" and the row text.
        for (on in listOf(false, true, false, true)) {
            // Another row bound since must not take the flashlight row's on/off text.
            list(m).adapter.getView(0, null, list(m))
            switch.isChecked = on
            assertEquals(on, shadowOf(cameras).getTorchMode("0"))
            assertEquals(if (on) "On" else "Off", text(flash, R.id.status_text_below))
        }
    }

    @Test
    fun chargePageShowsScoreStateAndBoosts() {
        // A stored noteCharge of 5 sets the number shown and selects the chargeYoushouldclean
        // message.
        app.getSharedPreferences("chargeAlgo", Context.MODE_PRIVATE).edit().putInt("noteCharge", 5).commit()
        val m = Device.startMain()
        tab(m, R.id.bbut)
        assertEquals(charge::class.java, page(m)!!.javaClass)
        assertEquals("5", text(m.window.decorView, R.id.charge_NumberText))
        assertEquals(m.getString(R.string.chargeYoushouldclean), text(m.window.decorView, R.id.charge_textdepending))
        assertEquals("Health score", text(m.window.decorView, R.id.charge_belowIMG))
        assertEquals(View.VISIBLE, m.findViewById<View>(R.id.charge_NumberText).visibility)
        // Sends a battery state of charging, which changes the label under the image from Health
        // score to On charge.
        Device.battery(80, 300, BatteryManager.BATTERY_STATUS_CHARGING)
        Device.runFor(100)
        assertEquals("On charge", text(m.window.decorView, R.id.charge_belowIMG))
        shadowOf(m).clearNextStartedActivities()
        m.findViewById<View>(R.id.charge_btnBoost).performClick()
        assertEquals(OptBatteryActivity::class.java.name, started(m))
    }

    @Test
    fun batteryOptimisationRunsFiveStagesThenLeavesForMain() {
        val t0 = SystemClock.uptimeMillis()
        val opt = Robolectric.buildActivity(OptBatteryActivity::class.java).setup().get()
        // Times from onCreate. Robolectric advances its clock while a view animation runs (each
        // stage starts one), so each check keeps 100 ms off the 4 s steps.
        fun at(ms: Long): String { Device.runFor(maxOf(0, t0 + ms - SystemClock.uptimeMillis())); return text(opt.window.decorView, R.id.stateOpt) }
        val stages = listOf(R.string.optimisation_wi_fi_connection, R.string.optimisation_bluetooth_connection,
                R.string.optimization_sound_preference, R.string.optimisation_phone_state, R.string.optimisation_brightness,
                R.string.battery_health).map { opt.getString(it) }
        // Stage k is expected to change at 4000*k ms, so each check looks 100 ms before and 100 ms
        // after the switch; after the fifth switch, at 20 s, battery_health is shown.
        for (k in 1..5) {
            assertEquals(stages[k - 1], at(4000L * k - 100))
            assertEquals(stages[k], at(4000L * k + 100))
        }
        assertEquals(View.VISIBLE, opt.findViewById<View>(R.id.chargeIcon).visibility)
        assertEquals(View.GONE, opt.findViewById<View>(R.id.gif_mem).visibility)
        // At 24.9 s nothing has been started yet; by 25.2 s OptBatteryActivity has started
        // MainActivity.
        at(24900)
        assertNull(started(opt))
        at(25200)
        assertEquals(MainActivity::class.java.name, started(opt))
    }

    @Test
    fun bytesToHumanStepsUnitsAndRounds() {
        val kb = 1024L; val mb = kb * kb; val gb = mb * kb; val tb = gb * kb
        // Below 1024 the value is shown in Byte; KB and MB are shown as whole numbers rounded half
        // up (1535 gives 1 KB, 1536 gives 2 KB); GB below 10 keeps up to two decimals (1.33,
        // 9.75), while 10 GB and above is rounded to a whole number (10.25 gives 10, 10.75 gives
        // 11); 1024 TB steps up to 1 PB.
        val cases = listOf(0L to "0 Byte", 1023L to "1023 Byte", kb to "1 KB", 1535L to "1 KB", 1536L to "2 KB",
                mb - 1024 to "1023 KB", mb to "1 MB", 700 * mb to "700 MB", gb - mb to "1023 MB",
                gb to "1 GB", gb + gb / 2 to "1.5 GB", 9 * gb + gb * 3 / 4 to "9.75 GB", gb + gb / 3 to "1.33 GB",
                10 * gb to "10 GB", 10 * gb + gb / 4 to "10 GB", 10 * gb + gb * 3 / 4 to "11 GB", 1023 * gb to "1023 GB",
                tb to "1 TB", tb + tb / 2 to "1.5 TB", 1024 * tb to "1 PB")
        for ((size, human) in cases) assertEquals("$size bytes", human, status.bytesToHuman(size))
    }

    @Test
    fun chargeScoreBuckets() {
        val m = Device.startMain()
        val prefs = app.getSharedPreferences("chargeAlgo", Context.MODE_PRIVATE)
        val layoutText = LayoutInflater.from(m).inflate(R.layout.fragment_charge, null).findViewById<TextView>(R.id.charge_textdepending).text.toString()
        // Null writes nothing, so the page shows the default 7. Scores 0, 3 and 6 give
        // chargeYoushouldclean, 4 gives chargeIthasbeen, 7 and 9 give chargeYourphoneis, 10 gives
        // chargeyourabattery, and 11 leaves the layout's own text, read from a separately inflated
        // fragment_charge.
        val cases = listOf(null to R.string.chargeYourphoneis, 4 to R.string.chargeIthasbeen, 6 to R.string.chargeYoushouldclean,
                3 to R.string.chargeYoushouldclean, 0 to R.string.chargeYoushouldclean,
                7 to R.string.chargeYourphoneis, 9 to R.string.chargeYourphoneis, 10 to R.string.chargeyourabattery, 11 to null)
        for ((score, message) in cases) {
            if (score != null) prefs.edit().putInt("noteCharge", score).commit()
            // Each visit builds a new charge page, which reads noteCharge again.
            tab(m, R.id.bbut)
            assertEquals("${score ?: 7}", text(m.window.decorView, R.id.charge_NumberText))
            assertEquals("score $score", message?.let { m.getString(it) } ?: layoutText, text(m.window.decorView, R.id.charge_textdepending))
            tab(m, R.id.abut)
        }
        // Each visit's battery receiver goes with its page.
        assertEquals(0, shadowOf(app).registeredReceivers.count { it.broadcastReceiver.javaClass.name.startsWith("layout.charge") })
    }
}
