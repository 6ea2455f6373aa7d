// Stand-in for MPAndroidChart v2's YAxisValueFormatter: turns an axis value into its label.
package com.github.mikephil.charting.formatter

import com.github.mikephil.charting.components.YAxis

interface YAxisValueFormatter {
    fun getFormattedValue(value: Float, yAxis: YAxis): String
}
