/*
 * Exercises the app's background parts under Robolectric: the ongoing notification from
 * ForegroundService, torch toggling by MessageReceiver, the banner ad fragment, and the shared
 * Volley queue and image loader in MySingleton. A camera with id "0" is registered before every
 * test, so each torch assertion can read that id's state from the shadow CameraManager. Broadcasts
 * and Volley responses are delivered on the main looper, which is why receive and await advance it
 * with Device.runFor after each send. networkQueue serves real HTTP from a local server and waits
 * on it by polling.
 */
package com.fenvetec.natage

import android.Manifest
import android.content.Intent
import android.hardware.camera2.CameraManager
import android.support.v7.app.AppCompatActivity
import android.view.View
import android.widget.FrameLayout
import android.widget.ProgressBar
import android.widget.TextView
import com.android.volley.VolleyError
import com.android.volley.toolbox.ImageLoader
import com.android.volley.toolbox.StringRequest
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdView
import com.pixplicity.easyprefs.library.Prefs
import com.sun.net.httpserver.HttpServer
import layout.admobFrag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowCameraCharacteristics
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.net.InetAddress
import java.net.InetSocketAddress
import javax.imageio.ImageIO

@RunWith(RobolectricTestRunner::class)
class ServicesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val camera = app.getSystemService(CameraManager::class.java)

    @Before
    fun camera() {
        // Without a registered camera, setTorchMode and getTorchMode on id "0" would find no
        // device.
        shadowOf(camera).addCamera("0", ShadowCameraCharacteristics.newCameraCharacteristics())
    }

    /** Job 23: the service MainActivity starts posts the custom ongoing notification; its taps. */
    @Test
    fun ongoingNotification() {
        // 31.5 C; RAM 1 of 4 GB free -> 75% used; storage 8 of 64 GB free -> 88% used.
        Device.setUp(temperature = 315, availRam = Device.GB, freeBlocks = 2097152)
        Device.startMain()
        val service = Device.startService(ForegroundService::class.java)
        val n = shadowOf(service).lastForegroundNotification
        assertTrue(n.flags and android.app.Notification.FLAG_ONGOING_EVENT != 0)
        // Inflates the notification's RemoteViews into a real view, so its texts, progress values
        // and click handlers can be inspected.
        val v = n.contentView.apply(app, FrameLayout(app))
        assertEquals(R.layout.activity_notification, n.contentView.layoutId)
        assertEquals("31.5", v.findViewById<TextView>(R.id.themp).text.toString())
        assertEquals("88%", v.findViewById<TextView>(R.id.free_space).text.toString())
        assertEquals("75%", v.findViewById<TextView>(R.id.free_memory).text.toString())
        assertEquals(88, v.findViewById<ProgressBar>(R.id.circularProgressbar).progress)
        assertEquals(75, v.findViewById<ProgressBar>(R.id.circularProgressbarMemory).progress)

        fun tap(id: Int): Intent {
            // Clears the queue first, so the intent read after the click can only come from that
            // click.
            shadowOf(app).clearNextStartedActivities()
            v.findViewById<View>(id).performClick()
            val i = shadowOf(app).nextStartedActivity
            assertEquals(MainActivity::class.java.name, i.component!!.className)
            return i
        }
        assertEquals("memory_ram", tap(R.id.second_seg).action)
        assertEquals("memory_hard", tap(R.id.first_seg).action)
        // These three views open MainActivity with no action, unlike the two segments, which carry
        // memory_ram and memory_hard.
        for (id in intArrayOf(R.id.free_space, R.id.free_memory, R.id.temp_image)) assertNull(tap(id).action)
        for (id in intArrayOf(R.id.four_seg, R.id.flash_icon)) {
            shadowOf(app).clearBroadcastIntents()
            v.findViewById<View>(id).performClick()
            // single() also fails if the click sent more than one broadcast, or none.
            assertEquals(MessageReceiver::class.java.name, shadowOf(app).broadcastIntents.single().component!!.className)
        }
    }

    private fun receive() {
        app.sendBroadcast(Intent(app, MessageReceiver::class.java))
        // Explicit broadcasts are delivered through the main looper, so it has to run before the
        // receiver's effects can be observed.
        Device.runFor(10)
    }

    /** Job 24: each broadcast to MessageReceiver toggles the torch and the "flash" preference. */
    @Test
    fun torchFromNotification() {
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        receive()
        assertTrue(shadowOf(camera).getTorchMode("0"))
        // The default passed here is the opposite of the expected value, so a missing key cannot
        // make the assertion pass.
        assertTrue(Prefs.getBoolean("flash", false))
        receive()
        assertFalse(shadowOf(camera).getTorchMode("0"))
        assertFalse(Prefs.getBoolean("flash", true))
    }

    /** Rule: without CAMERA permission MessageReceiver changes neither torch nor "flash", off or on. */
    @Test
    fun torchNeedsCameraPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.CAMERA)
        for (on in listOf(false, true)) {
            // Sets both the torch and the preference to the same starting value, so any change
            // made by the receiver would show in either one.
            camera.setTorchMode("0", on)
            Prefs.putBoolean("flash", on)
            receive()
            assertEquals(on, shadowOf(camera).getTorchMode("0"))
            // Default !on makes the check fail if the key had been removed rather than left
            // untouched.
            assertEquals(on, Prefs.getBoolean("flash", !on))
        }
    }

    /** Job 27: admobFrag inflates fragment_admob and asks its AdView for an ad (no fill here). */
    @Test
    fun bannerAd() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val fragment = admobFrag()
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        val ad = fragment.view!!.findViewById<AdView>(R.id.adView)
        // Starts at -1 so that a listener that is never called leaves a value no ad error code
        // uses.
        var error = -1
        ad.adListener = object : AdListener() {
            override fun onAdFailedToLoad(errorCode: Int) { error = errorCode }
        }
        Device.runFor(100)
        // 3 is the no-fill error code of the Google Mobile Ads AdRequest.
        assertEquals(3, error)
    }

    private fun await(done: () -> Boolean) {
        // Polls for up to 10 seconds, failing with "timed out" after that; each round sleeps
        // briefly and then runs the main looper, because Volley delivers responses on the main
        // thread.
        val end = System.currentTimeMillis() + 10000
        while (!done()) {
            assertTrue("timed out", System.currentTimeMillis() < end)
            Thread.sleep(5)
            Device.runFor(20)
        }
    }

    /** Job 28: one queue runs requests; the image loader keeps the 20 most recent bitmaps. */
    @Test
    fun networkQueue() {
        // A 2x2 PNG generated in memory, which the server returns for every path under /img.
        val png = ByteArrayOutputStream().also { ImageIO.write(BufferedImage(2, 2, BufferedImage.TYPE_INT_RGB), "png", it) }.toByteArray()
        // Port 0 lets the system choose a free loopback port, which is read back below to build
        // the base URL.
        val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        server.createContext("/") { ex ->
            val body = if (ex.requestURI.path.startsWith("/img")) png else "pong".toByteArray()
            ex.sendResponseHeaders(200, body.size.toLong())
            ex.responseBody.use { it.write(body) }
        }
        server.start()
        try {
            val base = "http://127.0.0.1:${server.address.port}"
            val single = MySingleton.getInstance(app)
            // Repeated getInstance calls with the same context return the same object and the same
            // queue.
            assertSame(single, MySingleton.getInstance(app))
            assertSame(single.requestQueue, MySingleton.getInstance(app).requestQueue)
            var text: String? = null
            single.addToRequestQueue(StringRequest("$base/text", { text = it }, { text = "error $it" }))
            await { text != null }
            assertEquals("pong", text)

            // Loads 21 distinct images, one more than the 20 the cache is expected to keep.
            for (i in 0..20) {
                var loaded = false
                single.imageLoader.get("$base/img$i", object : ImageLoader.ImageListener {
                    // Volley's ImageLoader can first call onResponse with a null bitmap while the
                    // request is still in flight, so only a non-null bitmap counts as loaded.
                    override fun onResponse(r: ImageLoader.ImageContainer, immediate: Boolean) { if (r.bitmap != null) loaded = true }
                    override fun onErrorResponse(e: VolleyError) = throw AssertionError(e)
                })
                await { loaded }
            }
            // The first image loaded, img0, is the one pushed out of the cache. The 0,0 sizes
            // match the cache key that get() uses when no size is given.
            assertFalse(single.imageLoader.isCached("$base/img0", 0, 0))
            for (i in 1..20) assertTrue(single.imageLoader.isCached("$base/img$i", 0, 0))
        } finally {
            // Stops the server even when an assertion fails, so its port is released.
            server.stop(0)
        }
    }
}
