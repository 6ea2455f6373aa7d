/*
 * Robolectric tests of MainActivity seen from outside: the launch through SplashActivity, the
 * battery header, the first-run overlay, tab switching and Back, rotation and the remaining-time
 * text, plus NotificationActivity's thermal reading and SplashScreen's animations. Each test first
 * sets the device state with Device.setUp, then builds an activity and advances the main looper
 * with Device.runFor so that delayed steps and animations run. reset clears MainActivity's static
 * flags before every test. Tests that are not about the first run call opened, so a launch count
 * exists in prefs.
 */
package com.fenvetec.natage

import android.app.Activity
import android.graphics.drawable.ColorDrawable
import android.os.BatteryManager.BATTERY_STATUS_CHARGING
import android.os.BatteryManager.BATTERY_STATUS_DISCHARGING
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.animation.AlphaAnimation
import android.widget.TextView
import layout.charge
import layout.data
import layout.memory
import layout.more
import layout.status
import layout.systemInfo
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * The background colours a tab button gets when its page is shown (selected) and when it is
     * not (unselected); color() compares against them.
     */
    private val selected = 0xFF2D3034.toInt()
    private val unselected = 0xFF3D4044.toInt()

    @Before
    fun reset() {
        // These are static on MainActivity, not tied to an instance, so a value left by one test
        // would otherwise carry into the next one.
        MainActivity.place = 0
        MainActivity.animDone = false
        MainActivity.firstTimeStatus = false
        MainActivity.firstTimeMemStatus = false
    }

    /** Not a first run: the app was opened [times] times already. */
    private fun opened(times: Int) {
        // Writes timeOpen synchronously, so the launch reads it.
        // launchOpensMainAndCountsTheOpening shows that a launch raises the count by one, from 2
        // to 3.
        app.getSharedPreferences("longCycle", Activity.MODE_PRIVATE).edit().putInt("timeOpen", times).commit()
    }

    /**
     * The fragment in the container that the tab bar switches, which is the page the user sees.
     */
    private fun page(main: MainActivity) = main.supportFragmentManager.findFragmentById(R.id.fragment_container)
    private fun text(main: Activity, id: Int) = main.findViewById<TextView>(id).text.toString()
    /**
     * Throws ClassCastException if the view's background is not a plain ColorDrawable.
     */
    private fun color(main: Activity, id: Int) = (main.findViewById<View>(id).background as ColorDrawable).color
    private fun visible(v: View) = v.visibility == View.VISIBLE

    @Test
    fun launchOpensMainAndCountsTheOpening() {
        Device.setUp()
        opened(2)
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        // 100 ms of looper time lets the splash start MainActivity. The started intent is read
        // from the shadow and passed on by hand, because Robolectric does not launch it.
        Device.runFor(100)
        val intent = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, intent.component!!.className)
        val main = Device.startMain(intent)
        assertTrue(page(main) is status)
        assertTrue(main.canUse)
        // The seeded count of 2 plus this launch.
        assertEquals(3, app.getSharedPreferences("longCycle", Activity.MODE_PRIVATE).getInt("timeOpen", 0))
    }

    @Test
    fun headerShowsBatteryPercentChargingAndRemainingTime() {
        // Temperature is in tenths of a degree, so 350 means 35.0 C, which is 10 C above the 25 C
        // threshold.
        Device.setUp(level = 50, temperature = 350, status = BATTERY_STATUS_CHARGING)
        opened(1)
        val main = Device.startMain()
        assertEquals("50", text(main, R.id.status_big_percent))
        assertTrue(visible(main.findViewById(R.id.isCharging)))
        assertFalse(visible(main.findViewById(R.id.status_p_text)))
        // By the figures in remainingTimeAppliesHeatPenalty..., 100% lasts 67560 s and each degree
        // over 25 C takes off 1.2%. Here 50% gives 33780 s, and ×0.88 gives 29726.4 s, which is 8
        // h and 15.4 min, shown as 8H15. Charging does not change the figure.
        assertEquals(main.getString(R.string.bigPercentRemaining) + ": 8H15", text(main, R.id.status_remaining))
        // A new sticky broadcast while the activity runs updates the header without a restart.
        // Discharging hides isCharging and shows status_p_text.
        Device.battery(73, 350, BATTERY_STATUS_DISCHARGING)
        Device.runFor(100)
        assertEquals("73", text(main, R.id.status_big_percent))
        assertFalse(visible(main.findViewById(R.id.isCharging)))
        assertTrue(visible(main.findViewById(R.id.status_p_text)))
    }

    @Test
    fun firstRunShowsOverlayAndTutorialsUntilCleaning() {
        Device.setUp()
        // No opened() call, so longCycle has no timeOpen and this launch counts as the first run.
        val main = Device.startMain()
        assertTrue(visible(MainActivity.firstTimeMain))
        assertTrue(visible(page(main)!!.view!!.findViewById(R.id.relativeMainTutostatus)))
        MainActivity.firstTimeMain.performClick()
        Device.runFor(100)
        val memoryPage = page(main)
        assertTrue(memoryPage is memory)
        assertTrue(visible(memoryPage!!.view!!.findViewById(R.id.relativeMainTutoMemory)))
        // Finishing a cleaning is what ends the first-run overlay.
        MainActivity.cleaningActivity(1)
        Device.runFor(100)
        assertFalse(visible(MainActivity.firstTimeMain))
    }

    @Test
    fun tabsShowTheirPagesAndBackWalksBack() {
        Device.setUp()
        opened(1)
        val main = Device.startMain()
        val tabs = listOf(
                Triple(R.id.bbut, charge::class.java, R.string.regPageCharge),
                Triple(R.id.cbut, memory::class.java, R.string.regPageMemory),
                Triple(R.id.dbut, data::class.java, R.string.regPageData),
                Triple(R.id.ebut, more::class.java, R.string.regPageMore),
                Triple(R.id.abut, status::class.java, R.string.regPageStatus))
        // Status is the page shown after launch, so its tab is the first one to lose the selected
        // colour.
        var previous = R.id.abut
        for ((tab, cls, title) in tabs) {
            main.findViewById<View>(tab).performClick()
            Device.runFor(100)
            assertEquals(cls, page(main)!!.javaClass)
            assertEquals(main.getString(title), MainActivity.refPageID.text.toString())
            assertEquals(selected, color(main, tab))
            assertEquals(unselected, color(main, previous))
            previous = tab
        }
        // Back from a tab page returns to status.
        main.findViewById<View>(R.id.dbut).performClick()
        Device.runFor(100)
        main.onBackPressed()
        Device.runFor(100)
        assertTrue(page(main) is status)
        assertEquals(main.getString(R.string.regPageStatus), MainActivity.refPageID.text.toString())
        assertEquals(selected, color(main, R.id.abut))
        assertEquals(unselected, color(main, R.id.dbut))
        // Back from cleaning closes it back to memory.
        main.findViewById<View>(R.id.cbut).performClick()
        Device.runFor(100)
        // Cleaning puts place at 10 and shows the bar-less container. Back must hide that
        // container and show the memory page again.
        MainActivity.cleaningActivity(1)
        Device.runFor(100)
        assertEquals(10, MainActivity.place)
        main.onBackPressed()
        Device.runFor(100)
        assertTrue(page(main) is memory)
        assertEquals(View.GONE, main.findViewById<View>(R.id.fragment_containerWhitoutBar).visibility)
        assertTrue(visible(main.findViewById(R.id.fragment_container)))
        // Back from system info returns to more.
        main.findViewById<View>(R.id.ebut).performClick()
        Device.runFor(100)
        // System info opens as a child fragment of the more page, not as a tab page. place becomes
        // 11 and the back button shows.
        page(main)!!.view!!.findViewById<View>(R.id.system_more).performClick()
        Device.runFor(100)
        assertEquals(11, MainActivity.place)
        assertTrue(page(main)!!.childFragmentManager.findFragmentById(R.id.frag_more) is systemInfo)
        assertTrue(visible(MainActivity.backButton))
        main.onBackPressed()
        Device.runFor(100)
        assertTrue(page(main) is more)
        assertNull(page(main)!!.childFragmentManager.findFragmentById(R.id.frag_more))
        assertFalse(visible(MainActivity.backButton))
        // Back from status closes the app.
        main.findViewById<View>(R.id.abut).performClick()
        Device.runFor(100)
        assertFalse(main.isFinishing)
        // From status, Back finishes the activity instead of switching pages.
        main.onBackPressed()
        assertTrue(main.isFinishing)
    }

    @Test
    fun rotationRestoresPagesWithoutDoubling() {
        Device.setUp()
        opened(1)
        val c = Robolectric.buildActivity(MainActivity::class.java).setup()
        Device.runFor(5000)
        c.get().findViewById<View>(R.id.ebut).performClick()
        Device.runFor(100)
        // The fragment instance from before recreate(), kept to check what happens to it after
        // recreation.
        val kept = page(c.get()) as more
        c.recreate()
        // The more page is kept across the rotation and its view made again, without doubled rows.
        assertEquals(3, kept.molV!!.adapter.count)
        Device.runFor(5000)
        // After the splash time runs again, the container holds exactly one fragment, a status
        // page. A second entry would mean the restored fragment and a new one were both added.
        assertEquals(listOf(status::class.java), c.get().supportFragmentManager.fragments.filter { it.id == R.id.fragment_container }.map { it.javaClass })
    }

    @Test
    fun remainingTimeAppliesHeatPenaltyTruncatesAndPadsMinutes() {
        opened(1)
        // level %, tenths of a degree, expected text
        val cases = listOf(
                Triple(6, 200, "1H07"),    // at or below 25 C no penalty (nor bonus); minutes padded, 7.56 cut to 7
                Triple(10, 250, "1H52"),   // 6756 s: hours 1.88 and minutes 52.6 both truncated
                Triple(100, 450, "14H15")) // 20 C over 25: x0.76, 51345.6 s
        // A fresh device state and activity for each case. The text is read straight after setup()
        // with no idling, so it is set during creation. Case three: 100% is 67560 s, and ×0.76
        // gives 51345.6 s, which is 14 h and 15.8 min, cut to 14H15.
        for ((level, temp, expected) in cases) {
            Device.setUp(level = level, temperature = temp)
            val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            assertEquals("$level% at $temp", main.getString(R.string.bigPercentRemaining) + ": " + expected,
                    text(main, R.id.status_remaining))
        }
    }

    @Test
    fun notificationScreenShowsLayoutAndReadsThermalZone() {
        val screen = Robolectric.buildActivity(NotificationActivity::class.java).setup().get()
        assertNotNull(screen.findViewById<View>(R.id.themp))
        assertNotNull(screen.findViewById<View>(R.id.first_seg))
        val sys = File("sys")
        // The finally block deletes this directory recursively, so the test refuses to run over
        // one that already exists.
        assertFalse("sys must not exist in the working directory", sys.exists())
        try {
            val zone = File(sys, "class/thermal/thermal_zone0/temp")
            zone.parentFile.mkdirs()
            zone.writeText("45000\n")
            // The zone file holds millidegrees: 45000 / 1000 = 45.0.
            assertEquals(45.0f, screen.cpuTemp, 0.001f)
        } finally {
            sys.deleteRecursively()
        }
        // With the file gone, cpuTemp reads 0.
        assertEquals(0.0f, screen.cpuTemp, 0.0f)
    }

    @Test
    fun oldSplashFadesBackThenAnimatesEclair() {
        // Only create() runs here, so the views exist and the fade is already set before the
        // activity starts.
        val c = Robolectric.buildActivity(SplashScreen::class.java).create()
        val back = c.get().findViewById<View>(R.id.splash_back)
        val eclair = c.get().findViewById<View>(R.id.splash_eclair)
        assertTrue(back.animation is AlphaAnimation)
        // Both views 400 ms (fade), 1100 ms (second step, fade over at 800) and 2000 ms (all over) in.
        val seen = mutableListOf<String>()
        // The probes are posted before start(), so they run at their times on the same clock as
        // the animations, each recording visibility and current animations.
        for (t in listOf(400L, 1100L, 2000L)) Handler(Looper.getMainLooper()).postDelayed({
            seen.add("${visible(back)}:${back.animation?.javaClass?.simpleName}:${eclair.animation?.javaClass?.simpleName}")
        }, t)
        c.start().resume().visible()
        Device.runFor(2000)
        // The fade runs first, then the back view hides and the eclair scales, then nothing runs.
        assertEquals(listOf("true:AlphaAnimation:null", "false:null:ScaleAnimation", "false:null:null"), seen)
        assertEquals(View.GONE, back.visibility)
    }
}
