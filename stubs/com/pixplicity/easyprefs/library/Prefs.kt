// Stand-in for EasyPrefs' Prefs: static boolean get/put on the app's SharedPreferences, set up once by Prefs.init(context).
package com.pixplicity.easyprefs.library

import android.content.Context
import android.content.SharedPreferences

object Prefs {
    @Volatile
    private var preferences: SharedPreferences? = null

    /** Call once at app start, e.g. from Application.onCreate. */
    @JvmStatic
    fun init(context: Context) {
        val app = context.applicationContext ?: context
        preferences = app.getSharedPreferences(app.packageName + "_preferences", Context.MODE_PRIVATE)
    }

    private fun store(): SharedPreferences =
        preferences ?: throw IllegalStateException("Prefs.init(context) must be called before Prefs is used")

    @JvmStatic
    fun getBoolean(key: String, defaultValue: Boolean): Boolean = store().getBoolean(key, defaultValue)

    @JvmStatic
    fun putBoolean(key: String, value: Boolean) {
        store().edit().putBoolean(key, value).apply()
    }
}
