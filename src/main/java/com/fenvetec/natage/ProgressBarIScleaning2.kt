/*
 * Animates a progress bar between two values, and once the shown percentage reaches 100 it
 * switches the cleaning screen to its finished state. Each frame, applyTransformation interpolates
 * a value, writes it to the bar and shows it as a percent. At 100 it compares free space from
 * isCleaning with memory.driveAtStart, fills the result texts, swaps the gif for the end image and
 * shows the interstitial if it is loaded.
 */
package com.fenvetec.natage

import android.content.Context
import android.os.Environment
import android.os.StatFs
import android.view.View
import android.view.animation.Animation
import android.view.animation.Transformation
import android.widget.Button
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView

import com.google.android.gms.ads.InterstitialAd
import com.yandex.metrica.YandexMetrica

import layout.isCleaning
import layout.memory
import layout.status

import pl.droidsonroids.gif.GifImageView

class ProgressBarIScleaning2 : Animation {
    private val progressBar:ProgressBar
    private val from:Float
    private val to:Float
    private val  percentText:TextView
    private val cleaningButton:Button

    private val upText:TextView
    private val lowText:TextView
    private val endImage:ImageView
    private val processGif:GifImageView
    internal var  driveLayout:RelativeLayout
    internal var  rightText:TextView
    internal var  leftText:TextView
    private val mInterstitialAd:InterstitialAd
    private val context: Context
    /**
     * Only stores references; the caller owns every view, and applyTransformation changes them
     * later. from and to are in progress-bar units, so 0 to 10000 runs the text from 0 % to 100 %.
     */
    constructor( progressBar:ProgressBar, from:Float,  to:Float,  percentText:TextView, cleaningButton:Button, upText:TextView, lowText:TextView, endImage:ImageView,   processGif:GifImageView, driveLayout:RelativeLayout,  rightText:TextView, leftText:TextView, mInterstitialAd:InterstitialAd,  context:Context):super(){
        this.progressBar=progressBar
        this.from=from
        this.to=to
        this.percentText=percentText
        this.cleaningButton=cleaningButton
        this.upText=upText
        this.lowText=lowText

        this.endImage=endImage
        this.processGif=processGif
        this.driveLayout=driveLayout
        this.rightText=rightText
        this.leftText=leftText
        this.mInterstitialAd=mInterstitialAd
        this.context=context
    }
    // Total size of the external storage, in bytes
    private fun getTotalSpaceInBytes():Long{
        val sdcard =  Environment.getExternalStorageDirectory()
        val fs = StatFs(sdcard.getPath())
        // The block count is widened to Long before multiplying, so sizes above about 2 GB don't
        // overflow Int.
        val size =  (fs.getBlockCount().toLong()*fs.getBlockSize());

        return size
    }
    override fun applyTransformation(interpolatedTime:Float, t:Transformation) {
        super.applyTransformation(interpolatedTime,t)
        // Linear interpolation: with from 0, to 10000 and interpolatedTime 0.25 this gives 2500.
        val value= from +(to - from)*interpolatedTime
        progressBar.setProgress(value.toInt())
        // Integer division, so 2500 shows as 25 % and only values 10000 to 10099 give exactly 100.
        var progress=(value.toInt())/100
        if (progress>=0) {
            percentText.setText( progress.toString()+ " %")
        }
        // This block runs on every frame whose progress equals 100, not just once.
        if(progress==100){
            val availableSpace=isCleaning.getAvailableSpaceInBytes();
            // This is negative when free space shrank since the start, so it is clamped to zero
            // below.
            var freedSpace=availableSpace-memory.driveAtStart
            if(freedSpace<=0){
                freedSpace=0
            }
            // Multiplying before dividing keeps integer precision: 8 GB free of 32 GB gives 25.
            val percentAvailable=availableSpace*100/getTotalSpaceInBytes()
            rightText.setText(percentAvailable.toInt().toString()+"%")
            upText.setVisibility(View.VISIBLE)
            percentText.setVisibility(View.INVISIBLE)
            // Below 1024 bytes the text is fixed at 0 MB instead of going through
            // status.bytesToHuman.
            if(freedSpace< 1024){
                upText.setText("0" +  " " + "MB " + context.getResources().getString(R.string.isCleaningFree))
            }
            else {
                upText.setText(status.bytesToHuman(freedSpace) +  " " + context.getResources().getString(R.string.isCleaningFree))
            }
            cleaningButton.setText(R.string.isCleaningClose)
            lowText.setText(R.string.isCleaningFree)
            lowText.setVisibility(View.GONE)
            // The ad shows only if it has already loaded, and the event is reported just before it
            // shows.
            if (mInterstitialAd.isLoaded()) {


                YandexMetrica.reportEvent("User clean rom banner")
                mInterstitialAd.show()

            }
            processGif.setVisibility(View.INVISIBLE)
            endImage.setVisibility(View.VISIBLE)
            driveLayout.setVisibility(View.VISIBLE)
            leftText.setText(R.string.isCleaningEndDrive)
        }
    }
}
