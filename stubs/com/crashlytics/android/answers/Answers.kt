// Stand-in for Crashlytics Answers (Answers, ContentViewEvent): no analytics service here, content views are only logged.
package com.crashlytics.android.answers

import android.util.Log

class ContentViewEvent {
    private val values = LinkedHashMap<String, String>()

    /** The event's values in the order they were put. */
    val attributes: Map<String, String>
        get() = values

    fun putContentName(name: String): ContentViewEvent = put("contentName", name)
    fun putContentType(type: String): ContentViewEvent = put("contentType", type)
    fun putContentId(id: String): ContentViewEvent = put("contentId", id)
    fun putCustomAttribute(key: String, value: String): ContentViewEvent = put(key, value)

    private fun put(key: String, value: String): ContentViewEvent = apply { values[key] = value }
}

class Answers private constructor() {
    fun logContentView(event: ContentViewEvent) {
        Log.i("Answers", "content view (not sent): ${event.attributes}")
    }

    companion object {
        private val instance = Answers()

        @JvmStatic
        fun getInstance(): Answers = instance
    }
}
