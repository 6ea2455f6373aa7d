// Stand-in for Yandex AppMetrica's YandexMetrica: no analytics service here, events are only logged.
package com.yandex.metrica

import android.util.Log

object YandexMetrica {
    @JvmStatic
    fun reportEvent(eventName: String) {
        Log.i("YandexMetrica", "event (not sent): $eventName")
    }
}
