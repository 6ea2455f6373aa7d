package com.fenvetec.natage

import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.TrafficStats
import android.os.Handler
import android.os.IBinder
import java.util.Calendar

/**
 * Records the bytes received each hour, mobile and Wi-Fi, into prefs "dataMobileService" under
 * "hoursSharedMobile<H>" and "hourSharedWifi<H>" (H = HOUR_OF_DAY), which layout.data_graph draws.
 * Started, not bound; it keeps running.
 */
class BatteryService : Service() {

    private val mHandler = Handler()
    // Counters of the previous reading; -1 until the first one, which only sets the baseline.
    private var lastMobile: Long = -1
    private var lastWifi: Long = -1

    private val mRecorder: Runnable = object : Runnable {
        override fun run() {
            recordTraffic()
            mHandler.postDelayed(this, INTERVAL)
        }
    }

    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        mHandler.removeCallbacks(mRecorder)
        mHandler.post(mRecorder)
        return Service.START_STICKY
    }

    override fun onDestroy() {
        mHandler.removeCallbacks(mRecorder)
        super.onDestroy()
    }

    /**
     * Adds what came since the previous reading to the current hour, split as layout.data does:
     * Wi-Fi is the total minus mobile. A counter that went back (a reboot) adds nothing.
     */
    private fun recordTraffic() {
        val mobile = TrafficStats.getMobileRxBytes()
        val wifi = TrafficStats.getTotalRxBytes() - mobile
        val prefs = getSharedPreferences("dataMobileService", Context.MODE_PRIVATE)
        val hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY)
        val mobileKey = "hoursSharedMobile" + hour
        val wifiKey = "hourSharedWifi" + hour
        // A new hour starts its values from zero: they still hold the same hour of an earlier day.
        val epochHour = System.currentTimeMillis() / 3600000
        val newHour = prefs.getLong("recordHour", -1) != epochHour
        var mobileTotal = if (newHour) 0F else prefs.getFloat(mobileKey, 0F)
        var wifiTotal = if (newHour) 0F else prefs.getFloat(wifiKey, 0F)
        if (lastMobile >= 0) {
            mobileTotal += Math.max(0, mobile - lastMobile)
            wifiTotal += Math.max(0, wifi - lastWifi)
        }
        lastMobile = mobile
        lastWifi = wifi
        prefs.edit().putFloat(mobileKey, mobileTotal).putFloat(wifiKey, wifiTotal).putLong("recordHour", epochHour)
                .commit()
    }

    companion object {
        private const val INTERVAL: Long = 60000
    }
}
