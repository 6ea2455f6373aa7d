// Stand-in for Google Mobile Ads (MobileAds, AdRequest, AdListener, InterstitialAd, AdView): no ad network here, every load fails later with no fill.
package com.google.android.gms.ads

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.util.Log
import android.view.View

private const val TAG = "Ads"

/** Posts a "no fill" failure to whatever listener is set when the message is delivered. */
private fun postNoFill(currentListener: () -> AdListener?) {
    Handler(Looper.getMainLooper()).post {
        currentListener()?.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL)
    }
}

object MobileAds {
    @JvmStatic
    fun initialize(context: Context?, applicationId: String?) {
        Log.i(TAG, "MobileAds.initialize($applicationId): no ad network in this build")
    }
}

class AdRequest internal constructor() {
    class Builder {
        fun build(): AdRequest = AdRequest()
    }

    companion object {
        const val ERROR_CODE_NO_FILL = 3
    }
}

abstract class AdListener {
    open fun onAdLoaded() {}
    open fun onAdFailedToLoad(errorCode: Int) {}
    open fun onAdOpened() {}
    open fun onAdLeftApplication() {}
    open fun onAdClosed() {}
}

class InterstitialAd(context: Context?) {
    var adUnitId: String? = null
    var adListener: AdListener? = null
    private var loaded = false

    // Kotlin callers also use the Java-style setters; the JVM names avoid clashing with the properties'.
    @JvmName("setAdUnitIdCall")
    fun setAdUnitId(adUnitId: String?) {
        this.adUnitId = adUnitId
    }

    @JvmName("setAdListenerCall")
    fun setAdListener(listener: AdListener?) {
        adListener = listener
    }

    fun loadAd(request: AdRequest) {
        loaded = false
        Log.d(TAG, "interstitial $adUnitId: no ad network, reporting no fill")
        postNoFill { adListener }
    }

    fun isLoaded(): Boolean = loaded

    /** Without a network no ad is ever loaded, so there is never anything to show. */
    fun show() {
        if (!loaded) Log.d(TAG, "interstitial $adUnitId: show() without a loaded ad, ignored")
    }
}

/** An empty banner: it takes no room under wrap_content and its loads fail with no fill. */
class AdView : View {
    constructor(context: Context) : super(context)
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    var adListener: AdListener? = null

    fun loadAd(request: AdRequest) {
        postNoFill { adListener }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec))
    }
}
