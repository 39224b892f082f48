package unnamed

import android.app.NotificationChannel
import android.app.NotificationManager
import android.os.Build
import androidx.annotation.RequiresApi

/** The app's notification channels (API 26 and later). */
@RequiresApi(Build.VERSION_CODES.O)
object NotificationChannels {
    /** The connection status notices of ConnectionCheckWorker, named notif_channel_name there too. */
    fun general(name: String) =
        NotificationChannel("connection_status_channel", name, NotificationManager.IMPORTANCE_DEFAULT)

    /** Push messages. */
    fun push(name: String) = NotificationChannel("push_channel", name, NotificationManager.IMPORTANCE_DEFAULT)
}
