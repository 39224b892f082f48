/*
 * Shows incoming push messages as notifications, but only while the "fcm_enabled" preference is
 * true. onMessageReceived turns the message bundle into a string map and a notification payload,
 * then picks a title and body from them. It builds a MainActivity intent carrying open_id,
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
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.FirebaseMessagingService
import unnamed.CallbackExecutors
import unnamed.CompactMap
import unnamed.ContinuationListener
import unnamed.DataIdValidator
import unnamed.ExpandedTextStyle
import unnamed.NotificationBuilder
import unnamed.NotificationChannels
import unnamed.NotificationPayload
import unnamed.Notifier
import unnamed.PushMessage
import unnamed.PushNotification
import unnamed.SuccessContinuations
import unnamed.TaskImpl

class AppFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: PushMessage) {
        val prefs = getSharedPreferences("app_prefs", MODE_PRIVATE)
        // The default is false, so nothing is shown until the preference has been stored as true.
        if (!prefs.getBoolean("fcm_enabled", false)) {
            return
        }

        // Lazily build the string payload, skipping the keys FCM adds itself
        val data = remoteMessage.bundle
        // The map is built only when remoteMessage.data is null and is then stored back, so later
        // reads reuse it. Only String values are kept, and keys reserved for the messaging system
        // are skipped.
        val unified = remoteMessage.data ?: CompactMap(0).also { map ->
            for (key in data.keySet()) {
                val value = data.get(key)
                if (value is String &&
                    !key.startsWith("google.") &&
                    !key.startsWith("gcm.") &&
                    key != "from" &&
                    key != "message_type" &&
                    key != "collapse_key"
                )
                    map.put(key, value)
            }
            remoteMessage.data = map
        }

        // If the message has no notification object but the bundle qualifies as one, a
        // PushNotification is made from the bundle so its title and body can be read.
        if (remoteMessage.notification == null && NotificationPayload.isNotification(data)) {
            remoteMessage.notification = PushNotification(NotificationPayload(data))
        }
        val notificationTitle = remoteMessage.notification?.title
        if (remoteMessage.notification == null && NotificationPayload.isNotification(data)) {
            remoteMessage.notification = PushNotification(NotificationPayload(data))
        }
        val notificationBody = remoteMessage.notification?.body

        // The title falls back from the notification title to the "title" data key to the app
        // name, so it is never null.
        val title = notificationTitle ?: unified["title"] ?: getString(R.string.app_name)
        // The body has no fallback, so a message with neither a notification body nor a "body" key
        // is dropped without a notification.
        val body = notificationBody ?: unified["body"] ?: return

        val open_id = unified["open_id"]
        // data_id is kept only when it is non-blank and DataIdValidator accepts it. Otherwise it
        // is null and is left out of the intent and the request code.
        val data_id = unified["data_id"]?.takeIf { !it.isBlank() && DataIdValidator.isValid(it) }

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

        val builder = NotificationBuilder(this, "push_channel")
        builder.notification.icon = R.drawable.ic_ping
        builder.contentTitle = NotificationBuilder.limitLength(title)
        builder.contentText = NotificationBuilder.limitLength(body)
        val style = ExpandedTextStyle()
        style.bigText = NotificationBuilder.limitLength(body)
        builder.setStyle(style)
        builder.priority = 0
        // The request code is the sum of the two hash codes, and it is 0 when both are null.
        // Messages with the same pair share one PendingIntent, and FLAG_UPDATE_CURRENT replaces
        // its extras with the newest title and body.
        builder.contentIntent = PendingIntent.getActivity(
            this,
            (open_id?.hashCode() ?: 0) + (data_id?.hashCode() ?: 0),
            intent,
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        builder.setAutoCancel(true)

        val notification = builder.build()
        val notificationManager = Notifier(this)
        // Posting is skipped when the app's notifications are disabled. A SecurityException from
        // notify is caught so the service keeps running.
        if (notificationManager.manager.areNotificationsEnabled()) {
            try {
                notificationManager.notify(notification)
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
            val subscriberTask = FirebaseMessaging.getInstance().h
            val continuation = SuccessContinuations(16)
            val executor = CallbackExecutors.defaultExecutor
            val resultTask = TaskImpl()
            val listener = ContinuationListener(executor, continuation, resultTask)
            subscriberTask.listeners.add(listener)
            subscriberTask.flushListeners()
        } catch (e: Exception) {
        }
    }
}
