// Stand-in for MPAndroidChart v2's chart components (XAxis, YAxis, Legend): they keep the settings a chart reads.
package com.github.mikephil.charting.components

import com.github.mikephil.charting.formatter.YAxisValueFormatter

open class ComponentBase {
    var isEnabled: Boolean = true
}

open class AxisBase : ComponentBase() {
    var drawGridLines: Boolean = true
    var drawAxisLine: Boolean = true
}

class XAxis : AxisBase()

class YAxis : AxisBase() {
    private var customMin: Float? = null

    /** The axis' lowest value when set; otherwise (null) the chart picks it from the data. */
    val axisMinimum: Float?
        get() = customMin

    var valueFormatter: YAxisValueFormatter? = null

    fun setAxisMinValue(min: Float) {
        customMin = min
    }
}

class Legend : ComponentBase()
