// Stand-in for MPAndroidChart v2's charts (LineChart, PieChart): a plain View drawing line data sets as paths, without touch or animation.
package com.github.mikephil.charting.charts

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.TypedValue
import android.view.View
import com.github.mikephil.charting.components.Legend
import com.github.mikephil.charting.components.XAxis
import com.github.mikephil.charting.components.YAxis
import com.github.mikephil.charting.data.LineData
import com.github.mikephil.charting.data.LineDataSet

class LineChart(context: Context) : View(context) {
    val axisLeft = YAxis()
    val axisRight = YAxis()
    val xAxis = XAxis()
    val legend = Legend()

    var data: LineData? = null
        set(value) {
            field = value
            invalidate()
        }

    /**
     * isTouchEnabled and description are kept but never read here, so no gesture is handled and no
     * description is drawn; MPAndroidChart pans, zooms and highlights on touch and draws the
     * description text.
     */
    var isTouchEnabled: Boolean = true
    var description: String? = null
    var noDataText: String = "No chart data available."
    var noDataTextDescription: String? = null

    private val linePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = px(TypedValue.COMPLEX_UNIT_DIP, 2f)
    }
    private val fillPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val textPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = Color.GRAY
        textSize = px(TypedValue.COMPLEX_UNIT_SP, 12f)
    }

    private fun px(unit: Int, size: Float): Float =
        TypedValue.applyDimension(unit, size, resources.displayMetrics)

    /** No animation here: the chart is simply redrawn in its final state. */
    fun animateX(durationMillis: Int) {
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val chartData = data
        val sets = chartData?.dataSets.orEmpty().filter { it.entries.isNotEmpty() }
        if (chartData == null || sets.isEmpty()) {
            drawNoData(canvas)
            return
        }

        val left = paddingLeft.toFloat()
        val right = (width - paddingRight).toFloat()
        val bottom = (height - paddingBottom).toFloat()
        var top = paddingTop.toFloat()

        val maxValue = sets.maxOf { set -> set.entries.maxOf { it.value } }
        val minValue = axisLeft.axisMinimum ?: minOf(0f, sets.minOf { set -> set.entries.minOf { it.value } })
        val range = if (maxValue > minValue) maxValue - minValue else 1f

        // Only the left axis appears, as a single label for the highest value; MPAndroidChart
        // draws the left axis with several labels and grid lines plus the right axis, x axis and
        // legend, which here are settings only.
        if (axisLeft.isEnabled) {
            val label = axisLeft.valueFormatter?.getFormattedValue(maxValue, axisLeft) ?: maxValue.toString()
            textPaint.textAlign = Paint.Align.LEFT
            canvas.drawText(label, left, top - textPaint.ascent(), textPaint)
            top += textPaint.fontSpacing
        }

        val plotHeight = bottom - top
        val step = (right - left) / maxOf(chartData.xVals.size - 1, 1)
        for (set in sets) {
            drawSet(canvas, set, left, step, bottom) { value -> bottom - (value - minValue) / range * plotHeight }
        }
    }

    private fun drawSet(canvas: Canvas, set: LineDataSet, left: Float, step: Float, bottom: Float, yOf: (Float) -> Float) {
        val points = set.entries.sortedBy { it.xIndex }
        val line = Path()
        var prevX = 0f
        var prevY = 0f
        points.forEachIndexed { i, entry ->
            val x = left + entry.xIndex * step
            val y = yOf(entry.value)
            when {
                i == 0 -> line.moveTo(x, y)
                set.drawCubic -> {
                    val midX = (prevX + x) / 2f
                    line.cubicTo(midX, prevY, midX, y, x, y)
                }
                else -> line.lineTo(x, y)
            }
            prevX = x
            prevY = y
        }

        if (set.drawFilled) {
            val fill = Path(line)
            fill.lineTo(prevX, bottom)
            fill.lineTo(left + points.first().xIndex * step, bottom)
            fill.close()
            fillPaint.color = (set.fillColor and 0xFFFFFF) or ((set.fillAlpha and 0xFF) shl 24)
            canvas.drawPath(fill, fillPaint)
        }
        linePaint.color = set.color
        canvas.drawPath(line, linePaint)
    }

    private fun drawNoData(canvas: Canvas) {
        textPaint.textAlign = Paint.Align.CENTER
        val x = width / 2f
        val y = height / 2f
        canvas.drawText(noDataText, x, y, textPaint)
        val more = noDataTextDescription
        if (!more.isNullOrEmpty()) canvas.drawText(more, x, y + textPaint.fontSpacing, textPaint)
    }
}

/** Only declared as a field type by the app; it draws nothing. */
class PieChart(context: Context) : View(context)
