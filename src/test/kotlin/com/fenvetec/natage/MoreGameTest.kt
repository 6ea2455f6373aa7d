/*
 * Drives the app's more tab, its two game screens, the privacy page and the share dialog through
 * Robolectric, then checks the intents, views and board state each one leaves behind. openMore
 * prepares a non-first-run MainActivity and switches to the more tab, and every test here except
 * gameMergeRules starts from it. clickRow and handle go through the shadow application and package
 * manager: handle registers an activity for a VIEW URI, and clickRow reads back whatever the tap
 * started. gameMergeRules drives the 4x4 board directly through swipe, which lets each merge case
 * be set up exactly.
 */
package com.fenvetec.natage

import android.Manifest
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ListView
import android.widget.TextView
import com.facebook.FacebookActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBuild
import org.robolectric.shadows.ShadowDialog
import java.net.URLEncoder
import com.fenvetec.natage.thegame.MainActivity as Game

@RunWith(RobolectricTestRunner::class)
class MoreGameTest {
    private val app = RuntimeEnvironment.getApplication()
    private val store = "https://play.google.com/store/apps/details?id=com.fenvetec.natage"

    // The more tab of a non-first-run MainActivity. INTERNET is granted as a phone does at install
    // (Robolectric doesn't; the Facebook share dialog refuses to open without it).
    private fun openMore(): MainActivity {
        // The model and release set below are what the feedback subject and the system list are
        // later expected to show.
        Device.setUp()
        ShadowBuild.setModel("Phone X1")
        ShadowBuild.setVersionRelease("9.1")
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET)
        // A timeOpen of 1 together with the cleared firstTimeMemStatus flag gives a non-first-run
        // MainActivity, as the helper's comment says.
        app.getSharedPreferences("longCycle", 0).edit().putInt("timeOpen", 1).commit()
        MainActivity.firstTimeMemStatus = false
        val main = Device.startMain()
        main.findViewById<View>(R.id.ebut).performClick()
        // Lets the tab switch and its fragment transaction finish before any view of the more tab
        // is looked up.
        Device.runFor(100)
        return main
    }

    /**
     * Binds a fresh row view from the adapter instead of reading a laid-out child, so it works
     * before the list has been measured.
     */
    private fun row(list: ListView, i: Int) = list.adapter.getView(i, null, list)

    private fun clickRow(main: MainActivity, i: Int): Intent {
        val list = main.findViewById<ListView>(R.id.more_list)
        list.performItemClick(row(list, i), i, i.toLong())
        // Reads the next started activity from the queue, so each call only sees the intent this
        // tap produced.
        return shadowOf(app).nextStartedActivity
    }

    /**
     * Depth-first search that returns the first view of class c found in v's tree, or null when
     * none matches.
     */
    private fun <T : View> find(v: View, c: Class<T>): T? = if (c.isInstance(v)) c.cast(v)
        else (0 until ((v as? ViewGroup)?.childCount ?: 0)).firstNotNullOfOrNull { find((v as ViewGroup).getChildAt(it), c) }

    /**
     * Gives the package manager one resolvable activity for a VIEW intent on this URI, so a start
     * of such an intent succeeds while checkActivities is on.
     */
    private fun handle(uri: String) = shadowOf(app.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, Uri.parse(uri)),
        ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "store"; name = "store.Main" } })

    @Test
    fun moreFeedbackAndRateRows() {
        val main = openMore()
        val list = main.findViewById<ListView>(R.id.more_list)
        assertEquals(listOf("Feedback", "Rate us", "Privacy policy"),
            (0..2).map { row(list, it).findViewById<TextView>(R.id.more_text).text.toString() })
        val mail = clickRow(main, 0)
        assertEquals(Intent.ACTION_SENDTO, mail.action)
        assertEquals("mailto:support@helpdesk.example", mail.dataString)
        // The subject is model, release and a fixed name joined by slashes, taken from the
        // ShadowBuild values set in openMore.
        assertEquals("Phone X1/9.1/Battery Saver", mail.getStringExtra(Intent.EXTRA_SUBJECT))
        // No store app handles market: -> the web store link.
        shadowOf(app).checkActivities(true)
        handle(store)
        // Only the web URL resolves at this point, so the rate row is expected to fall back to it.
        assertEquals(store, clickRow(main, 1).dataString)
        // Once market: also resolves, the same tap is expected to open the market URI rather than
        // the web one.
        handle("market://details?id=com.fenvetec.natage")
        val rate = clickRow(main, 1)
        assertEquals(Intent.ACTION_VIEW, rate.action)
        assertEquals("market://details?id=com.fenvetec.natage", rate.dataString)
        // No mail app: the feedback tap opens nothing and does not crash.
        main.findViewById<ListView>(R.id.more_list).performItemClick(null, 0, 0)
        assertEquals(null, shadowOf(app).nextStartedActivity)
    }

    @Test
    fun privacyRowShowsPolicyPage() {
        val intent = clickRow(openMore(), 2)
        assertEquals(PrivacyPolicyActivity::class.java.name, intent.component!!.className)
        // The activity is built with the very intent the row started, so the page sees the same
        // extras the app sent.
        val page = Robolectric.buildActivity(PrivacyPolicyActivity::class.java, intent).setup().get()
        val web = find(page.window.decorView, WebView::class.java)!!
        assertEquals("http://app-maker.example/privacy/privacy_policy.html", shadowOf(web).lastLoadedUrl)
    }

    @Test
    fun systemInfoInsideMoreAndBackArrow() {
        val main = openMore()
        main.findViewById<View>(R.id.system_more).performClick()
        Device.runFor(100)
        // The system list is looked up inside frag_more, which checks that it opens within the
        // more tab and not as a separate page.
        val list = main.findViewById<View>(R.id.frag_more).findViewById<ListView>(R.id.system_list)
        // Builds a map from each row's left label to its right value, so the expected rows can be
        // checked without depending on their order.
        val rows = (0 until list.adapter.count).map { row(list, it) }
            .associate { it.findViewById<TextView>(R.id.sysLeftText).text.toString() to it.findViewById<TextView>(R.id.sysRightText).text.toString() }
        assertEquals("Phone X1", rows["MODEL: "])
        assertEquals("9.1", rows["Version Code: "])
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.back_arrow).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.more_list).visibility)
        assertEquals("System", MainActivity.refPageID.text.toString())
        main.findViewById<View>(R.id.back_arrow).performClick()
        Device.runFor(100)
        // After the back arrow the system list is gone from the hierarchy altogether, not merely
        // hidden.
        assertEquals(null, main.findViewById<View>(R.id.system_list))
        assertEquals(View.VISIBLE, main.findViewById<View>(R.id.more_list).visibility)
        assertEquals(View.GONE, main.findViewById<View>(R.id.back_arrow).visibility)
    }

    @Test
    fun gameFlingMergesScoresAndAddsTile() {
        openMore().findViewById<View>(R.id.game_btn).performClick()
        val game = Robolectric.buildActivity(Game::class.java, shadowOf(app).nextStartedActivity).setup().get()
        // A fresh game begins with exactly two tiles.
        assertEquals(2, game.board.count { it != 0 })
        game.board.fill(0)
        // Board index is row*4+column. Row 0 becomes [0,2,0,2] and row 1 becomes [0,0,0,8].
        game.board[1] = 2; game.board[3] = 2; game.board[7] = 8
        val grid = game.findViewById<ViewGroup>(R.id.gameBoard)
        val t = SystemClock.uptimeMillis()
        // A horizontal drag from x=250 to x=50 at a fixed y, with events 10 ms apart, which the
        // test reads as a left fling.
        listOf(MotionEvent.ACTION_DOWN to 250f, MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 120f, MotionEvent.ACTION_UP to 50f)
            .forEachIndexed { i, (a, x) -> grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 10L * i, a, x, 40f, 0)) }
        // Left: the two 2s in row 0 merge into a 4 at index 0 and score 4, and the 8 slides to
        // index 4; one new tile then makes three tiles in total.
        assertEquals(4, game.board[0])
        assertEquals(8, game.board[4])
        assertEquals(3, game.board.count { it != 0 })
        assertEquals("4", (grid.getChildAt(0) as TextView).text.toString())
        assertEquals("Score: 4", game.findViewById<TextView>(R.id.gameScore).text.toString())
        assertEquals(View.GONE, game.findViewById<View>(R.id.gameOver).visibility)
    }

    @Test
    fun gameMergeRules() {
        val game = Robolectric.buildActivity(Game::class.java).setup().get()
        fun move(dir: Int, vararg tiles: Pair<Int, Int>): Boolean {
            // Clears both the board and the score, so each case's score comes only from its own
            // merges.
            game.board.fill(0); game.score = 0
            tiles.forEach { (i, v) -> game.board[i] = v }
            return game.swipe(dir)
        }
        assertTrue(move(Game.LEFT, 0 to 2, 1 to 2, 2 to 2, 3 to 2))
        // [2,2,2,2] left gives [4,4,0,0]: pairs merge from the leading edge, the score is 4+4=8,
        // and one new tile brings the count to 3.
        assertEquals(listOf(4, 4, 8, 3), listOf(game.board[0], game.board[1], game.score, game.board.count { it != 0 }))
        move(Game.LEFT, 0 to 4, 1 to 4, 2 to 8)
        // [4,4,8] left gives [8,8]: the 8 just made by the merge does not merge again with the
        // existing 8 in the same move.
        assertEquals(listOf(8, 8, 8, 3), listOf(game.board[0], game.board[1], game.score, game.board.count { it != 0 }))
        move(Game.RIGHT, 0 to 2, 1 to 2, 2 to 2)
        // [2,2,2,0] right gives [0,0,2,4]: the pair nearest the right edge merges first, so index
        // 3 holds 4 and index 2 holds 2.
        assertEquals(listOf(2, 4, 4), listOf(game.board[2], game.board[3], game.score))
        move(Game.UP, 1 to 2, 9 to 2, 13 to 4)
        // Column 1 holds 2,0,2,4 at indices 1,5,9,13; moving up merges the two 2s into a 4 at
        // index 1 and lifts the 4 to index 5.
        assertEquals(listOf(4, 4, 4), listOf(game.board[1], game.board[5], game.score))
        move(Game.DOWN, 3 to 4, 7 to 2, 11 to 2)
        // Column 3 holds 4,2,2 at indices 3,7,11; moving down merges the 2s into a 4 at index 15
        // and moves the 4 down to index 11.
        assertEquals(listOf(4, 4, 4), listOf(game.board[11], game.board[15], game.score))
        // A move that can't change the board: nothing moves, no tile, no score.
        assertFalse(move(Game.LEFT, 0 to 2, 1 to 4))
        assertEquals(listOf(2, 4, 0, 2), listOf(game.board[0], game.board[1], game.score, game.board.count { it != 0 }))
        val over = game.findViewById<View>(R.id.gameOver)
        // Full, only a vertical pair: LEFT does nothing, but the game goes on.
        assertFalse(move(Game.LEFT, *Array(16) { it to (if (it == 12) 2 shl 8 else 2 shl it) }))
        assertEquals(View.GONE, over.visibility)
        // Full with no equal neighbours: game over, and no move changes the board.
        val full = IntArray(16) { 2 shl it }
        assertFalse(move(Game.UP, *Array(16) { it to full[it] }))
        assertTrue(full.contentEquals(game.board))
        assertEquals(View.VISIBLE, over.visibility)
    }

    @Test
    fun facebookShareShowsStoreLink() {
        openMore().findViewById<View>(R.id.faceBookShare).performClick()
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(FacebookActivity::class.java.name, intent.component!!.className)
        Robolectric.buildActivity(FacebookActivity::class.java, intent).setup()
        Device.runFor(100)
        // The share dialog shows its page in a WebView inside the latest shown dialog, and the
        // test reads the URL it last loaded.
        val url = shadowOf(find(ShadowDialog.getLatestDialog().window!!.decorView, WebView::class.java)!!).lastLoadedUrl
        // The store URL is expected URL-encoded as the link parameter; the URL itself is the
        // failure message.
        assertTrue(url, url.startsWith("https://m.facebook.com/") && url.contains("link=" + URLEncoder.encode(store, "UTF-8")))
    }
}
