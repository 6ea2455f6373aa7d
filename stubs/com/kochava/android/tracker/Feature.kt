// Stand-in for Kochava's tracker Feature: no attribution service here, it only logs its start-up parameters.
package com.kochava.android.tracker

import android.content.Context
import android.util.Log

class Feature(context: Context, params: Map<String, Any?>) {
    init {
        Log.i("Kochava", "tracker not started (no attribution service in this build), params: $params")
    }
}
