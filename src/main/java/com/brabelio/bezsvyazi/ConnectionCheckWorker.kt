/*
 * Runs as a WorkManager background job that probes four fixed hosts and treats the network as up
 * if any one probe succeeds. It compares that outcome with the last outcome saved in the
 * "app_prefs" shared preferences. Only when the outcome changes does it post a notification and
 * store the new value, so repeated runs with the same result stay silent. Any exception sends the
 * job to retry and leaves the stored status untouched.
 */
package com.brabelio.bezsvyazi

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol

class ConnectionCheckWorker(
    appContext: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {

    companion object {
        const val WORK_NAME = "ConnectionCheckWorker"
        const val KEY_LAST_CONNECTION_STATUS = "last_connection_status"
        private const val NOTIFICATION_ID = 1001
    }

    /**
     * Both timeouts are 3 seconds, which bounds how long a stalled host can hold up a probe.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(3, TimeUnit.SECONDS)
            .readTimeout(3, TimeUnit.SECONDS)
            .connectionPool(ConnectionPool(2, 30, TimeUnit.SECONDS))
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .build()
    }

    private val probeEngine = NetworkProbeEngine(httpClient)

    override suspend fun doWork(): Result = withContext(Dispatchers.IO) {
        try {
            val hostsToTest = listOf(
                "google.com" to "Google",
                "west-node.example" to "Ping EU",
                "east-node.example" to "Ping RU",
                "plvideo.ru" to "Platform"
            )
            
            val results = hostsToTest.map { (host, label) ->
                probeEngine.probeHost(host, 1, label, 1)
            }

            // One success out of four is enough. For example, if only "plvideo.ru" answers, the
            // result is still true.
            val isSuccess = results.any { it is CheckResult.Success }
            
            val prefs = applicationContext.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)
            // Because the default is true, a first run that fails posts the "lost" message, while
            // a first run that succeeds stays silent.
            val lastStatus = prefs.getBoolean(KEY_LAST_CONNECTION_STATUS, true) // Assume connected by default

            if (isSuccess != lastStatus) {
                val msg = if (isSuccess) {
                    applicationContext.getString(R.string.notif_connection_restored)
                } else {
                    applicationContext.getString(R.string.notif_connection_lost)
                }
                showNotification(msg)
                // The new state is saved only after the notification is posted, so each change is
                // announced once.
                prefs.edit().putBoolean(KEY_LAST_CONNECTION_STATUS, isSuccess).apply()
            }

            Result.success()
        } catch (e: Exception) {
            Result.retry()
        }
    }

    private fun showNotification(message: String) {
        val notificationManager = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val channelId = "connection_status_channel"

        // Notification channels exist only from API 26. Creating a channel that already exists
        // again does not duplicate it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                applicationContext.getString(R.string.notif_channel_name),
                NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        val builder = NotificationCompat.Builder(applicationContext, channelId)
            .setSmallIcon(R.drawable.ic_ping)
            .setContentTitle(applicationContext.getString(R.string.app_name))
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT)
            .setAutoCancel(true)

        // Reusing ID 1001 replaces the previous status notification instead of stacking a new one.
        notificationManager.notify(NOTIFICATION_ID, builder.build())
    }
}
