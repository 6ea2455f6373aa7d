package com.fenvetec.natage

import android.app.NotificationManager
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ListView
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The app's start, not a test of anything: runs it in Robolectric, its host here, as a phone
 * would, from the launcher SplashActivity, and prints what the status page and the ongoing
 * notification show. Run it with the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class Launch {

    @Test
    fun start() {
        Device.setUp()
        val app = RuntimeEnvironment.getApplication()
        val splash = Robolectric.buildActivity(SplashActivity::class.java).setup().get()
        Device.runFor(100)
        val main = Device.startMain(shadowOf(splash).nextStartedActivity)
        // Run the app's services MainActivity started, in its order; other packages' (the Facebook SDK's) are left alone.
        Device.startService(ForegroundService::class.java)
        Device.startService(BatteryService::class.java)
        Device.runFor(1000)
        println("== Status page ==")
        println("battery: " + text(main.findViewById(R.id.status_big_percent)) + "%, " + text(main.findViewById(R.id.status_remaining)))
        texts(main.findViewById(R.id.listV)).forEach { println(it) }
        println("== Ongoing notification ==")
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.first()
        val views = notification.contentView.apply(app, FrameLayout(app))
        texts(views).forEach { println(it) }
        val shot = File("target/screenshot.png")
        shot.outputStream().use { MainActivity.loadBitmapFromView(main, main.window.decorView).compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: " + shot.absolutePath)
    }

    private fun text(view: TextView) = view.text.toString()

    // The visible texts under a view; a list gives one line per row.
    private fun texts(view: View): List<String> {
        if (view.visibility != View.VISIBLE) return emptyList()
        if (view is ListView) return (0 until view.adapter.count).map { texts(view.adapter.getView(it, null, view)).joinToString(" | ") }
        if (view is TextView) return if (view.text.isEmpty()) emptyList() else listOf(view.text.toString())
        if (view !is ViewGroup) return emptyList()
        return (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    }
}
