/*
 * Keeps the print bridge's process in the foreground while the business takes orders, so Android
 * does not stop it while prints still arrive. MainActivity starts it with startForegroundBridge,
 * passing the business name as the businessName extra, and stops it with stopForegroundBridge.
 */
package com.vellador.qrmenu_print_android

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Intent
import android.os.Build
import android.os.IBinder

/**
 * Goes foreground as soon as it is started, with a notification titled with the business name;
 * the platform ends the foreground state when the service is stopped.
 */
class PrintBridgeForegroundService : Service() {

    private val channelId = "print_bridge"
    private val notificationId = 1

    override fun onBind(intent: Intent?): IBinder? = null

    /**
     * A second start only replaces the notification; the redelivered intent keeps the name when
     * the platform restarts the service.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val name = intent?.getStringExtra("businessName") ?: ""
        // From O on, a notification needs a channel, which has to exist before it is posted.
        val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val manager = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            manager.createNotificationChannel(
                NotificationChannel(channelId, "Yazdırma köprüsü", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(this, channelId)
        } else {
            @Suppress("DEPRECATION") Notification.Builder(this)
        }
        val notification = builder
            .setContentTitle(name)
            .setContentText("Yazdırma köprüsü çalışıyor")
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .build()
        startForeground(notificationId, notification)
        return START_REDELIVER_INTENT
    }
}
