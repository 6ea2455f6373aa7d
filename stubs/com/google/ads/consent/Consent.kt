// Stand-in for Google's Consent SDK: no consent or form server here, so updates and form loads report failure on the main thread.
package com.google.ads.consent

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import java.net.URL

private const val TAG = "Consent"

private fun onMainThread(action: () -> Unit) {
    Handler(Looper.getMainLooper()).post { action() }
}

enum class ConsentStatus { UNKNOWN, NON_PERSONALIZED, PERSONALIZED }

interface ConsentInfoUpdateListener {
    fun onConsentInfoUpdated(consentStatus: ConsentStatus)
    fun onFailedToUpdateConsentInfo(errorDescription: String)
}

abstract class ConsentFormListener {
    open fun onConsentFormLoaded() {}
    open fun onConsentFormOpened() {}
    open fun onConsentFormClosed(consentStatus: ConsentStatus?, userPrefersAdFree: Boolean?) {}
    open fun onConsentFormError(errorDescription: String?) {}
}

class ConsentInformation private constructor() {
    private var consentStatus = ConsentStatus.UNKNOWN

    /** Names of the ad technology providers; none is known without the consent server. */
    val adProviders: List<String>
        get() = emptyList()

    /**
     * The publisher ids only go into the error text, and onConsentInfoUpdated is never called,
     * whereas the Consent SDK calls it with the status fetched from its server.
     */
    fun requestConsentInfoUpdate(publisherIds: Array<String>, listener: ConsentInfoUpdateListener) {
        val ids = publisherIds.joinToString()
        onMainThread {
            listener.onFailedToUpdateConsentInfo("No consent server in this build; could not update consent for [$ids]")
        }
    }

    fun setConsentStatus(status: ConsentStatus) {
        consentStatus = status
        Log.d(TAG, "consent status set to $consentStatus")
    }

    companion object {
        private var instance: ConsentInformation? = null

        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): ConsentInformation =
            instance ?: ConsentInformation().also { instance = it }
    }
}

class ConsentForm private constructor(builder: Builder) {
    private val privacyUrl = builder.privacyUrl
    private val listener = builder.listener
    private val options = builder.options.toList()
    private var loaded = false

    fun load() {
        loaded = false
        onMainThread {
            listener?.onConsentFormError("No consent form server in this build; form for $privacyUrl with $options not loaded")
        }
    }

    /**
     * loaded never becomes true, so show() only logs; the Consent SDK opens the loaded form and
     * calls onConsentFormOpened.
     */
    fun show() {
        if (!loaded) Log.d(TAG, "show() without a loaded consent form, ignored")
    }

    class Builder(context: Context, internal val privacyUrl: URL) {
        internal var listener: ConsentFormListener? = null
        internal val options = LinkedHashSet<String>()

        fun withListener(listener: ConsentFormListener): Builder = apply { this.listener = listener }
        fun withPersonalizedAdsOption(): Builder = apply { options.add("personalized") }
        fun withNonPersonalizedAdsOption(): Builder = apply { options.add("non-personalized") }
        fun withAdFreeOption(): Builder = apply { options.add("ad-free") }
        fun build(): ConsentForm = ConsentForm(this)
    }
}
