package com.fenvetec.natage

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.github.mikephil.charting.charts.LineChart
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowTrafficStats
import java.util.Calendar

/** Jobs 15-17: the data page, BatteryService's hourly record and the data graph. */
@RunWith(RobolectricTestRunner::class)
class DataTest {
    private val app = RuntimeEnvironment.getApplication()
    private val mb = 1 shl 20

    private fun prefs(name: String) = app.getSharedPreferences(name, Context.MODE_PRIVATE)

    private fun traffic(totalMb: Int, mobileMb: Int) {
        ShadowTrafficStats.setTotalRxBytes(totalMb * mb)
        ShadowTrafficStats.setMobileRxBytes(mobileMb * mb)
    }

    // MainActivity on a non-first run, on its status page.
    private fun main(): MainActivity {
        Device.setUp()
        prefs("longCycle").edit().putInt("timeOpen", 1).commit()
        MainActivity.firstTimeMemStatus = false
        MainActivity.firstTimeStatus = false
        return Device.startMain()
    }

    // Opens the data tab (from status) with the given counters; returns mobile, Wi-Fi, ON/OFF markers.
    private fun visit(main: MainActivity, totalMb: Int, mobileMb: Int): List<String> {
        traffic(totalMb, mobileMb)
        main.findViewById<View>(R.id.abut).performClick()
        Device.runFor(500)
        main.findViewById<View>(R.id.dbut).performClick()
        Device.runFor(1000)
        return listOf(R.id.mobileData, R.id.wifiData, R.id.onoffmobile, R.id.onoffWifi)
                .map { main.findViewById<TextView>(it).text.toString() }
    }

    // The current hour, waiting out the last 30 s of an hour so that the app reads the same one.
    private fun hour(): Int {
        while (Calendar.getInstance().let { it.get(Calendar.MINUTE) * 60 + it.get(Calendar.SECOND) } > 3570 ||
                System.currentTimeMillis() % 3600000 > 3570000) Thread.sleep(1000)
        return Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
    }

    private fun at(hour: Int) = (hour + 24) % 24

    // BatteryService as the system starts it from MainActivity's startService.
    private fun startBatteryService() {
        Device.startService(BatteryService::class.java)
        Device.runFor(0)
    }

    private fun record(hour: Int) = prefs("dataMobileService").let {
        listOf(it.getFloat("hoursSharedMobile$hour", -1F), it.getFloat("hourSharedWifi$hour", -1F)).map { v -> v / mb }
    }

    @Test
    fun dataPageKeepsTotalsAcrossVisitsAndResets() {
        val main = main()
        assertEquals(listOf("200 MB", "300 MB", "ON", "OFF"), visit(main, 500, 200))
        assertEquals(listOf("250 MB", "350 MB", "ON", "OFF"), visit(main, 600, 250))
        main.findViewById<View>(R.id.button).performClick()
        assertEquals(listOf("0 MB", "0 MB"), listOf(R.id.mobileData, R.id.wifiData).map { main.findViewById<TextView>(it).text.toString() })
        assertEquals(listOf(0F, 0F), listOf("realMobile", "realWifi").map { prefs("data_info").getFloat(it, -1F) })
        // Counting goes on from the counters at the reset.
        assertEquals(listOf("10 MB", "90 MB", "ON", "OFF"), visit(main, 700, 260))
    }

    @Test
    fun dataCountsOnlyNewTrafficAndRestartsBaselinesAfterReboot() {
        prefs("data_info").edit().putFloat("realMobile", 10F * mb).putFloat("realWifi", 20F * mb)
                .putFloat("oldTrouverMobile", 100F * mb).putFloat("oldTrouverWifi", 200F * mb).putFloat("realTotal", 300F * mb).commit()
        val main = main()
        // Adds 50 MB mobile and 50 MB Wi-Fi since the baselines.
        assertEquals(listOf("60 MB", "70 MB", "ON", "OFF"), visit(main, 400, 150))
        // Counters under realTotal (400 MB): a reboot, all they hold is new.
        assertEquals(listOf("70 MB", "90 MB", "ON", "OFF"), visit(main, 30, 10))
        // Mobile counter 0: Wi-Fi only; Wi-Fi is total - mobile baseline (40 MB), 20 MB above its baseline.
        assertEquals(listOf("70 MB", "110 MB", "OFF", "ON"), visit(main, 50, 0))
        assertEquals(listOf(70F, 110F, 10F, 40F, 50F), listOf("realMobile", "realWifi", "oldTrouverMobile", "oldTrouverWifi", "realTotal")
                .map { prefs("data_info").getFloat(it, -1F) / mb })
    }

    @Test
    fun batteryServiceRecordsBytesPerHour() {
        traffic(100, 40)
        main()
        val h = hour()
        startBatteryService()
        assertEquals(listOf(0F, 0F), record(h))
        traffic(130, 45)
        Device.runFor(60000)
        assertEquals(listOf(5F, 25F), record(h))
        traffic(133, 47)
        Device.runFor(60000)
        assertEquals(listOf(7F, 26F), record(h))
    }

    @Test
    fun batteryServiceStartsNewHourFromZeroAndIgnoresCountersGoingBack() {
        traffic(100, 40)
        main()
        val h = hour()
        // Values left from the same hour of yesterday, and another hour's record.
        prefs("dataMobileService").edit().putFloat("hoursSharedMobile$h", 99F * mb).putFloat("hourSharedWifi$h", 98F * mb)
                .putFloat("hoursSharedMobile${at(h - 1)}", 3F * mb).putLong("recordHour", System.currentTimeMillis() / 3600000 - 24).commit()
        startBatteryService()
        traffic(110, 42)
        Device.runFor(60000)
        assertEquals(listOf(2F, 8F), record(h))
        assertEquals(3F, record(at(h - 1))[0])
        // A reboot: counters back to 1 MB (mobile 0) add nothing, then counting goes on from there.
        traffic(1, 0)
        Device.runFor(60000)
        assertEquals(listOf(2F, 8F), record(h))
        traffic(4, 1)
        Device.runFor(60000)
        assertEquals(listOf(3F, 10F), record(h))
    }

    @Test
    fun dataGraphDrawsLastSixHoursOrEmptyText() {
        traffic(500, 200)
        val main = main()
        visit(main, 500, 200)
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.datatexthidd).visibility)
        assertEquals(List(2) { List(6) { 0F } }, chartValues(main))
        val h = hour()
        val editor = prefs("dataMobileService").edit()
        // Mobile 1..6 MB and Wi-Fi 10..60 MB from five hours ago to now; hour h-6 is not drawn.
        for (i in 0..5) editor.putFloat("hoursSharedMobile${at(h - 5 + i)}", (i + 1F) * mb).putFloat("hourSharedWifi${at(h - 5 + i)}", (i + 1F) * 10 * mb)
        editor.putFloat("hoursSharedMobile${at(h - 6)}", 77F * mb).commit()
        visit(main, 500, 200)
        assertEquals(View.GONE, main.findViewById<View>(R.id.datatexthidd).visibility)
        assertEquals(listOf(List(6) { it + 1F }, List(6) { (it + 1F) * 10 }), chartValues(main))
    }

    // The values of the chart's two data sets (mobile, Wi-Fi) in MB, by x index.
    private fun chartValues(main: MainActivity): List<List<Float>> {
        val graph = main.findViewById<ViewGroup>(R.id.activity_main_data_graph)
        val chart = (0 until graph.childCount).map { graph.getChildAt(it) }.filterIsInstance<LineChart>().single()
        return chart.data!!.dataSets.map { set -> set.entries.sortedBy { it.xIndex }.map { it.value / mb } }
                .also { assertEquals(List(2) { (0..5).toList() }, chart.data!!.dataSets.map { s -> s.entries.map { it.xIndex } }) }
    }
}
