/*
 * Animates a ProgressBar linearly from one value to another, truncating each step to an int;
 * halfway from 0 to 80 sets 40.
 */
package com.fenvetec.natage

import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.ProgressBar

class ProgressBarAnimation(private val progressBar: ProgressBar, private val from: Float, private val to: Float) : Animation() {

    override fun applyTransformation(interpolatedTime: Float, t: Transformation) {
        super.applyTransformation(interpolatedTime, t)

        val value = from + (to - from) * interpolatedTime
        progressBar.progress = value.toInt()

    }
}
