// Stand-in for MPAndroidChart v2's line data (Entry, LineDataSet, LineData): plain holders of values and drawing settings.
package com.github.mikephil.charting.data

private val DEFAULT_COLOR = 0xFF8CEAFF.toInt()

/** One value at position xIndex of the chart's x labels. */
class Entry(val value: Float, val xIndex: Int)

class LineDataSet(entries: List<Entry>, val label: String?) {
    val entries: List<Entry> = ArrayList(entries)

    var drawFilled: Boolean = false
    var drawCubic: Boolean = false
    var drawValues: Boolean = true
    var drawCircles: Boolean = true
    var fillColor: Int = DEFAULT_COLOR
    var fillAlpha: Int = 85

    /** Line colour as ARGB. */
    var color: Int = DEFAULT_COLOR
        private set

    /** Sets the line colour from an RGB colour and a separate alpha (0..255). */
    fun setColor(color: Int, alpha: Int) {
        this.color = (color and 0xFFFFFF) or ((alpha and 0xFF) shl 24)
    }
}

class LineData(xVals: List<String>, dataSet: LineDataSet) {
    val xVals: List<String> = ArrayList(xVals)
    private val sets = arrayListOf(dataSet)

    val dataSets: List<LineDataSet>
        get() = sets

    fun addDataSet(dataSet: LineDataSet) {
        sets.add(dataSet)
    }
}
