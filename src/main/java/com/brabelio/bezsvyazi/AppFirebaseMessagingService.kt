/*
 * Shows incoming push messages as notifications, but only while the "fcm_enabled" preference is
 * true. onMessageReceived reads the message's string map and notification payload, then picks a
 * title and body from them. It builds a MainActivity intent carrying open_id,
 * data_id, title and body, and posts a notification on "push_channel" that opens that intent when
 * tapped. onDeletedMessages checks the same preference, then attaches a listener to a task taken
 * from FirebaseMessaging.
 */
package com.brabelio.bezsvyazi

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Intent
import android.net.Uri
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import unnamed.DataIdValidator
import unnamed.NotificationChannels

class AppFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // The default is false, so nothing is shown until the preference has been stored as true.
        if (!prefs.getBoolean("fcm_enabled", false)) {
            return
        }

        // The string payload, without the keys FCM adds itself
        val messageData = remoteMessage.data

        val notificationTitle = remoteMessage.notification?.title
        val notificationBody = remoteMessage.notification?.body

        // The title falls back from the notification title to the "title" data key to the app
        // name, so it is never null.
        val title = notificationTitle ?: messageData["title"] ?: getString(R.string.app_name)
        // The body has no fallback, so a message with neither a notification body nor a "body" key
        // is dropped without a notification.
        val body = notificationBody ?: messageData["body"] ?: return

        val open_id = messageData["open_id"]
        // data_id is kept only when it is non-blank and DataIdValidator accepts it. Otherwise it
        // is null and is left out of the intent and the request code.
        val data_id = messageData["data_id"]?.takeIf { !it.isBlank() && DataIdValidator.isValid(it) }

        // Channels exist only from API 26. Both are created on every message, which keeps them
        // present without resetting any settings the user changed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val notificationManager =
                getSystemService(NOTIFICATION_SERVICE) as NotificationManager

            val generalChannel = NotificationChannels.general(getString(R.string.notif_channel_name))

            val fcmChannel = NotificationChannels.push(getString(R.string.notif_push_channel_name))

            notificationManager.createNotificationChannel(generalChannel)
            notificationManager.createNotificationChannel(fcmChannel)
        }

        val intent = Intent(this, MainActivity::class.java).apply {
            // CLEAR_TOP with SINGLE_TOP reuses a MainActivity already on top of the stack instead
            // of starting another.
            addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (!open_id.isNullOrBlank()) {
                action = Intent.ACTION_VIEW
                this.data = open_id.trim()
                    .ifEmpty { null }
                    ?.let { url -> if (url.startsWith("bezsvyazi://")) Uri.parse(url) else Uri.parse("bezsvyazi://$url") }
                putExtra("open_id", open_id)
            }
            if (!data_id.isNullOrBlank()) {
                putExtra("fcm_data_id", data_id)
            }
            putExtra("fcm_title", title)
            putExtra("fcm_body", body)
        }

        val builder = NotificationCompat.Builder(this, "push_channel")
        builder.setSmallIcon(R.drawable.ic_ping)
        builder.setContentTitle(title)
        builder.setContentText(body)
        builder.setStyle(NotificationCompat.BigTextStyle().bigText(body))
        builder.setPriority(NotificationCompat.PRIORITY_DEFAULT)
        // The request code is the sum of the two hash codes, and it is 0 when both are null.
        // Messages with the same pair share one PendingIntent, and FLAG_UPDATE_CURRENT replaces
        // its extras with the newest title and body.
        builder.setContentIntent(PendingIntent.getActivity(
            this,
            (open_id?.hashCode() ?: 0) + (data_id?.hashCode() ?: 0),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        ))
        builder.setAutoCancel(true)

        val notification = builder.build()
        val notificationManager = NotificationManagerCompat.from(this)
        // Posting is skipped when the app's notifications are disabled. A SecurityException from
        // notify is caught so the service keeps running.
        if (notificationManager.areNotificationsEnabled()) {
            try {
                notificationManager.notify(System.currentTimeMillis().toInt(), notification)
            } catch (e: SecurityException) {
            }
        }
    }

    override fun onDeletedMessages() {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        if (!prefs.getBoolean("fcm_enabled", false))
            return

        // Any exception raised while attaching the listener is caught and ignored.
        try {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { }
        } catch (e: Exception) {
        }
    }
}
