/*
 * Animates a ProgressBar from one value to another, updating a percentage label and changing the
 * button text at the end.
 */
package com.fenvetec.natage

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Button
import android.widget.ProgressBar
import android.widget.TextView

class ProgressBarIScleaning(private val progressBar: ProgressBar, private val from: Float,
                            private val to: Float, private val percentText: TextView,private val cleaningButton:Button) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        super.applyTransformation(interpolatedTime, t)

        val value = from + (to - from) * interpolatedTime
        progressBar.progress = value.toInt()

        // Integer division by 100 puts progress on a scale of 10000: a value of 5000 shows 50 %,
        // and the button changes only while the value is 10000 to 10099.
        var value_procent=value.toInt()/100

        if (value_procent>=0){
        percentText.text=value_procent.toString()+" %"}

        if (value_procent==100){
            cleaningButton.setText(com.fenvetec.natage.R.string.isCleaningClose)
        }


    }
}
