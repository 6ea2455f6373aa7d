// Stand-in for the Monkeyttf terms SDK: no terms service here, agreeing only logs the call.
package com.monkeyttf.sdk

import android.app.Activity
import android.util.Log

object MonkeyttfTerms {
    @JvmStatic
    fun iagree(activity: Activity, key: String) {
        Log.i("MonkeyttfTerms", "iagree from ${activity.javaClass.simpleName} with key $key: no terms service in this build")
    }
}
