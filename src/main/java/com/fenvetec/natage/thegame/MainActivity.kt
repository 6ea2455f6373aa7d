package com.fenvetec.natage.thegame

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.GestureDetector
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.widget.GridLayout
import android.widget.TextView
import com.fenvetec.natage.R
import java.util.Random

/**
 * 2048 on a 4x4 board: a swipe slides every tile that way, two equal neighbours merge once per
 * move into their sum, which adds to the score, and a move that changed the board adds a tile.
 */
class MainActivity : AppCompatActivity() {

    // Row by row, 0 for an empty cell.
    internal val board = IntArray(16)
    internal var score = 0
    private val random = Random()
    private lateinit var cells: List<TextView>
    private lateinit var scoreText: TextView
    private lateinit var overText: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_game)
        scoreText = findViewById(R.id.gameScore)
        overText = findViewById(R.id.gameOver)
        val grid = findViewById<GridLayout>(R.id.gameBoard)
        val size = (resources.displayMetrics.density * 70).toInt()
        cells = List(16) {
            val cell = TextView(this)
            cell.gravity = Gravity.CENTER
            cell.textSize = 24f
            cell.setTextColor(0xFF776E65.toInt())
            grid.addView(cell, size, size)
            cell
        }
        addTile()
        addTile()
        showBoard()

        val detector = GestureDetector(this, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                return true
            }

            override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
                if (e1 == null) return false
                val dx = e2.x - e1.x
                val dy = e2.y - e1.y
                if (Math.abs(dx) > Math.abs(dy))
                    swipe(if (dx > 0) RIGHT else LEFT)
                else
                    swipe(if (dy > 0) DOWN else UP)
                return true
            }
        })
        grid.setOnTouchListener { _, event -> detector.onTouchEvent(event) }
    }

    /**
     * Moves the tiles towards dir; returns whether the board changed.
     */
    internal fun swipe(dir: Int): Boolean {
        var changed = false
        for (line in 0..3) {
            val index = IntArray(4) { cellIndex(dir, line, it) }
            val moved = slide(IntArray(4) { board[index[it]] })
            for (i in 0..3) {
                if (board[index[i]] != moved[i]) {
                    board[index[i]] = moved[i]
                    changed = true
                }
            }
        }
        if (changed) addTile()
        showBoard()
        return changed
    }

    // The i-th cell of a line, counted from the side the tiles move to.
    private fun cellIndex(dir: Int, line: Int, i: Int): Int = when (dir) {
        LEFT -> line * 4 + i
        RIGHT -> line * 4 + 3 - i
        UP -> i * 4 + line
        else -> (3 - i) * 4 + line
    }

    // Packs a line to its start; a merged tile does not merge again in the same move.
    private fun slide(line: IntArray): IntArray {
        val tiles = line.filter { it != 0 }
        val out = IntArray(4)
        var n = 0
        var k = 0
        while (k < tiles.size) {
            if (k + 1 < tiles.size && tiles[k] == tiles[k + 1]) {
                out[n++] = tiles[k] * 2
                score += tiles[k] * 2
                k += 2
            } else {
                out[n++] = tiles[k++]
            }
        }
        return out
    }

    // A new 2, one time in ten a 4, on a random empty cell.
    private fun addTile() {
        val empty = (0..15).filter { board[it] == 0 }
        if (empty.isNotEmpty())
            board[empty[random.nextInt(empty.size)]] = if (random.nextInt(10) == 0) 4 else 2
    }

    private fun canMove(): Boolean = (0..15).any {
        board[it] == 0 || (it % 4 < 3 && board[it] == board[it + 1]) || (it < 12 && board[it] == board[it + 4])
    }

    private fun showBoard() {
        for (i in 0..15) {
            cells[i].text = if (board[i] == 0) "" else board[i].toString()
            cells[i].setBackgroundColor(if (board[i] == 0) 0xFFCDC1B4.toInt() else 0xFFEEE4DA.toInt())
        }
        scoreText.text = getString(R.string.gameScore, score)
        overText.visibility = if (canMove()) View.GONE else View.VISIBLE
    }

    companion object {
        const val LEFT = 0
        const val RIGHT = 1
        const val UP = 2
        const val DOWN = 3
    }
}
