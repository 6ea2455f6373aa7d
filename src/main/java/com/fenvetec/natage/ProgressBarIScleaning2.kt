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

/**
 * Animates progressBar from `from` to `to`; the on-screen percent is the bar value divided by 100,
 * and the finished-cleaning view is shown once that reaches 100.
 */
class ProgressBarIScleaning2 : Animation {
    private val progressBar:ProgressBar
    private val from:Float
    private val to:Float
    private val  mt:TextView
    private val mb:Button

    private val upText:TextView
    private val lowText:TextView
    private val mi:ImageView
    private val mgif:GifImageView
    internal var  rl:RelativeLayout
    internal var  d2:TextView
    internal var  lText:TextView
    private val mInterstitialAd:InterstitialAd
    private val context: Context
    constructor( progressBar:ProgressBar, from:Float,  to:Float,  mt:TextView, mb:Button, upText:TextView, lowText:TextView, mi:ImageView,   mgif:GifImageView, rl:RelativeLayout,  d2:TextView, lText:TextView, mInterstitialAd:InterstitialAd,  context:Context):super(){
        this.progressBar=progressBar
        this.from=from
        this.to=to
        this.mt=mt
        this.mb=mb
        this.upText=upText
        this.lowText=lowText

        this.mi=mi
        this.mgif=mgif
        this.rl=rl
        this.d2=d2
        this.lText=lText
        this.mInterstitialAd=mInterstitialAd
        this.context=context
    }
    // Total size of the external storage, in bytes
    private fun getTotalSpaceInMB():Long{
        val sdcard =  Environment.getExternalStorageDirectory()
        val fs = StatFs(sdcard.getPath())
        // Converted to Long before multiplying so large volumes don't overflow Int.
        val size =  (fs.getBlockCount().toLong()*fs.getBlockSize());

        return size
    }
    override fun applyTransformation(interpolatedTime:Float, t:Transformation) {
        super.applyTransformation(interpolatedTime,t)
        // Linear interpolation: with from 0 and to 10000, interpolatedTime 0.5 gives 5000.
        val value= from +(to - from)*interpolatedTime
        progressBar.setProgress(value.toInt())
        // Integer division: a value of 5050 shows as 50 %.
        var progress=(value.toInt())/100
        if (progress>=0) {
            mt.setText( progress.toString()+ " %")
        }
        if(progress==100){
            val abc=isCleaning.getAvailableSpaceInMB();
            // Space freed since memory.driveAtStart; clamped so a drop in free space shows as 0,
            // not negative.
            var cu=abc-memory.driveAtStart
            if(cu<=0){
                cu=0
            }
            // Share of total storage that is available, truncated: 16 GB of 64 GB gives 25. Both
            // values must be in the same unit.
            val c=abc*100/getTotalSpaceInMB()
            d2.setText(c.toInt().toString()+"%")
            upText.setVisibility(View.VISIBLE)
            mt.setVisibility(View.INVISIBLE)
            // Anything under 1024 is shown as "0 MB" rather than being passed to bytesToHuman.
            if(cu< 1024){
                upText.setText("0" +  " " + "MB " + context.getResources().getString(R.string.isCleaningFree))
            }
            else {
                upText.setText(status.bytesToHuman(cu) +  " " + context.getResources().getString(R.string.isCleaningFree))
            }
            mb.setText(R.string.isCleaningClose)
            lowText.setText(R.string.isCleaningFree)
            lowText.setVisibility(View.GONE)
            // The ad is shown only if it has already loaded; otherwise the result screen appears
            // without it.
            if (mInterstitialAd.isLoaded()) {


                YandexMetrica.reportEvent("User clean rom banner")
                mInterstitialAd.show()

            }
            mgif.setVisibility(View.INVISIBLE)
            mi.setVisibility(View.VISIBLE)
            rl.setVisibility(View.VISIBLE)
            lText.setText(R.string.isCleaningEndDrive)
        }
    }
}
