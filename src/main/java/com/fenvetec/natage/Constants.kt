package com.fenvetec.natage

object Constants {
    object NOTIFICATION_ID {
        // The id ForegroundService gives startForeground, which refuses 0.
        const val FOREGROUND_SERVICE = 101
    }
}
