package com.fenvetec.natage

import android.app.Application
import com.facebook.FacebookSdk
import com.pixplicity.easyprefs.library.Prefs

/**
 * Sets up, once at start, what the app's libraries need: Prefs, which MessageReceiver reads, and
 * the Facebook SDK that more's ShareDialog needs, for hosts that don't start its init provider.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
        FacebookSdk.sdkInitialize(this)
    }
}
