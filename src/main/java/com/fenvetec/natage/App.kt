package com.fenvetec.natage

import android.app.Application
import com.pixplicity.easyprefs.library.Prefs

/**
 * Sets up, once at start, what the app's libraries need: Prefs, which MessageReceiver reads.
 */
class App : Application() {
    override fun onCreate() {
        super.onCreate()
        Prefs.init(this)
    }
}
