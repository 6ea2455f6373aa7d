package com.fenvetec.natage

import android.app.ActivityManager
import android.app.Service
import android.content.Intent
import android.os.BatteryManager
import android.os.Environment
import android.os.Looper
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowStatFs
import java.time.Duration

/**
 * The device state a phone would have: a battery broadcast, RAM and storage totals.
 */
object Device {
    const val GB = 1L shl 30

    fun setUp(level: Int = 50, temperature: Int = 350, status: Int = BatteryManager.BATTERY_STATUS_DISCHARGING,
              totalRam: Long = 4 * GB, availRam: Long = 3 * GB / 2, storageBlocks: Int = 16777216, freeBlocks: Int = 4194304) {
        val app = RuntimeEnvironment.getApplication()
        battery(level, temperature, status)
        val memory = ActivityManager.MemoryInfo()
        memory.totalMem = totalRam
        memory.availMem = availRam
        shadowOf(app.getSystemService(ActivityManager::class.java)).setMemoryInfo(memory)
        // 4096-byte blocks: 64 GB in all, 16 GB free by default.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), storageBlocks, freeBlocks, freeBlocks)
    }

    fun battery(level: Int, temperature: Int, status: Int) {
        RuntimeEnvironment.getApplication().sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, level).putExtra(BatteryManager.EXTRA_SCALE, 100)
                .putExtra(BatteryManager.EXTRA_TEMPERATURE, temperature).putExtra(BatteryManager.EXTRA_STATUS, status))
    }

    /** MainActivity as SplashActivity opens it, once its splash animations have run out. */
    fun startMain(intent: Intent = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)): MainActivity {
        val main = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        runFor(5000)
        return main
    }

    /** Runs a service of the app as the system does once MainActivity has started it; other started services are passed over. */
    fun <T : Service> startService(service: Class<T>): T {
        val intent = generateSequence { shadowOf(RuntimeEnvironment.getApplication()).nextStartedService }
                .first { it.component?.className == service.name }
        return Robolectric.buildService(service, intent).create().startCommand(0, 1).get()
    }

    fun runFor(millis: Long) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))
    }
}
