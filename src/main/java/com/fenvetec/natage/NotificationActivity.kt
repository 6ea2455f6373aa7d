/*
 * Shows the notification layout as a screen and offers a CPU temperature, read from a thermal zone
 * file through a shell cat command.
 */
package com.fenvetec.natage

import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import java.io.BufferedReader
import java.io.InputStreamReader

class NotificationActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_notification)


    }

    val cpuTemp: Float
        get() {
            val process: Process
            try {
                process = Runtime.getRuntime().exec("cat sys/class/thermal/thermal_zone0/temp")
                process.waitFor()
                val reader = BufferedReader(InputStreamReader(process.inputStream))
                val line = reader.readLine()
                process.destroy()
                // The value is divided by 1000, so 45000 reads as 45.0; a missing line or any
                // other failure returns 0.0 instead.
                val temp = line.toFloat()
                return temp / 1000.0f
            } catch (e: Exception) {
                e.printStackTrace()
                return 0.0f
            }

        }


}
