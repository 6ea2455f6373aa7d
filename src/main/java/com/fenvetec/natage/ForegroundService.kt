/*
 * Builds an ongoing status notification showing battery temperature, used storage and used RAM in
 * a custom RemoteViews layout. Values are read once per onStartCommand call, so the notification
 * only changes when the service is started again. Tapping the segments opens MainActivity with an
 * action naming the segment, and the flash segments send a broadcast to MessageReceiver. On
 * Android O and later a low-importance channel is created and the service goes to the foreground;
 * older versions only post the notification.
 */
package com.fenvetec.natage

import android.annotation.TargetApi
import android.app.ActivityManager
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.PendingIntent.FLAG_CANCEL_CURRENT
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Color
import android.os.BatteryManager
import android.os.Build
import android.os.IBinder
import android.support.v4.app.NotificationCompat
import android.util.Log
import android.widget.RemoteViews
import layout.status

class ForegroundService : Service() {


    override fun onBind(intent: Intent): IBinder? {
        return null
    }

    private var batteryReceiver: BroadcastReceiver? = null
    var mChannel: NotificationChannel? = null
    var mChannel_not: NotificationChannel? = null


    @TargetApi(Build.VERSION_CODES.O)
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {


        val notificationIntent = Intent(this, MainActivity::class.java)


        val views = RemoteViews(packageName, R.layout.activity_notification)
// get the data you need

        val ifilter = IntentFilter(Intent.ACTION_BATTERY_CHANGED)

        // Passing a null receiver registers nothing; the call returns the last sticky
        // ACTION_BATTERY_CHANGED intent, which holds the current battery state.
        val battery = registerReceiver(null, ifilter)

        // The extra is in tenths of a degree, and dividing by 10 as a float keeps the decimal, so
        // 312 becomes "31.2".
        val temperature = (battery.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)/10.toFloat()).toString()

        views.setTextViewText(R.id.themp, temperature)
        views.setOnClickPendingIntent(R.id.temp_image,
                PendingIntent.getActivity(baseContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))

        // Used storage is 100 minus the free percentage: with 16 of 64 units free, 16*100/64 gives
        // 25, so the result is 75.
        val used_space_procent: Int = (100 - status.getAvailableSpaceInBytes() * 100 / status.getTotalSpaceInBytes()).toInt()
        val used_ram_In_Procent: Int

        val activityManager = this.applicationContext
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager

        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)

        val free_ram_In_procent: Double = (memoryInfo.availMem * 100 / memoryInfo.totalMem).toDouble()
        used_ram_In_Procent = (100 - free_ram_In_procent).toInt()




        val notificationIntent_mem_ram = Intent(baseContext, MainActivity::class.java)
        // The action makes this intent differ from notificationIntent, so it gets its own
        // PendingIntent even though both use request code 0; FLAG_CANCEL_CURRENT replaces any
        // earlier one with the same action and code.
        notificationIntent_mem_ram.setAction("memory_ram");

        views.setOnClickPendingIntent(R.id.second_seg,
                PendingIntent.getActivity(baseContext, 0, notificationIntent_mem_ram, FLAG_CANCEL_CURRENT))

        val notificationIntent_mem_hard = Intent(baseContext, MainActivity::class.java)
        notificationIntent_mem_hard.setAction("memory_hard");

        views.setOnClickPendingIntent(R.id.first_seg,
                PendingIntent.getActivity(baseContext, 1, notificationIntent_mem_hard, FLAG_CANCEL_CURRENT))


        views.setTextViewText(R.id.free_space, used_space_procent.toString() + "%")
        views.setOnClickPendingIntent(R.id.free_space,
                PendingIntent.getActivity(baseContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))

        // One broadcast PendingIntent serves both the segment and the icon, so tapping either
        // toggles the flashlight through MessageReceiver.
        val on_flashlight = Intent(baseContext, MessageReceiver::class.java)
        val pendingIntent_flash = PendingIntent.getBroadcast(baseContext, 0,
                on_flashlight, FLAG_CANCEL_CURRENT)


        views.setOnClickPendingIntent(R.id.four_seg,
                pendingIntent_flash)

        views.setOnClickPendingIntent(R.id.flash_icon,
                pendingIntent_flash)

        views.setProgressBar(R.id.circularProgressbar, 100, used_space_procent, false);

        views.setProgressBar(R.id.circularProgressbarMemory, 100, used_ram_In_Procent, false);

        views.setTextViewText(R.id.free_memory, used_ram_In_Procent.toString() + "%")
        views.setOnClickPendingIntent(R.id.free_memory,
                PendingIntent.getActivity(baseContext, 0, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT))


        // metoda rozpoczynajac usluge
        // tworzenie notkifikacji
        val NOTIFICATION_AKTYWNE = "test";
        val NOTIFICATION_AKTYWNE_VERSION = "Your human readable notification channel name";
        // On O and later a notification can only be posted to an existing channel, so the channel
        // is created before startForeground below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val importance = NotificationManager.IMPORTANCE_LOW;



            mChannel = NotificationChannel(NOTIFICATION_AKTYWNE,
                    NOTIFICATION_AKTYWNE_VERSION, importance);
            mChannel!!.setDescription("description");
            mChannel!!.enableLights(true);
            mChannel!!.setLightColor(Color.RED);
            mChannel!!.enableVibration(true);

            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(mChannel)
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(Constants.NOTIFICATION_ID.FOREGROUND_SERVICE,
                    Notification.Builder(baseContext,NOTIFICATION_AKTYWNE)
                            .setSmallIcon(R.drawable.ic_notification)
                            .setTicker("TEst")
                            .setAutoCancel(false)
                            .setOngoing(true)
                            .setCustomContentView(views)
                            .build());

        }else{
            // Below O there is no channel: the notification is posted with id 0 through
            // NotificationManager, and the service is not moved to the foreground.
            val notification = NotificationCompat.Builder(baseContext   )
                    .setSmallIcon(R.drawable.ic_notification)
                    .setTicker("TEst")
                    .setAutoCancel(false)
                    .setOngoing(true)
                    .setContent(views)
            (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).notify(0, notification.build())
        }


        // START_STICKY asks the system to recreate the service after it is killed and call this
        // method again, possibly with a null intent, which is never read here.
        return Service.START_STICKY

    }


    override fun onDestroy() {
        super.onDestroy()
        Log.i(LOG_TAG, "In onDestroy")
    }

    companion object {

        private val LOG_TAG = "ForegroundService"
    }
}
