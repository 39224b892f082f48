/*
 * Robolectric tests hand push data maps to StartApp.push and check the notifications it returns.
 * post clears the manager and expects exactly one notification; title and tap read its title extra
 * and the intent saved in its content PendingIntent. Showing depends on the fcm_enabled flag in
 * app_prefs, which enable sets, and on notifications being enabled for the app.
 */
package com.brabelio.bezsvyazi

import android.app.Notification
import android.app.NotificationManager
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Push messages handed to AppFirebaseMessagingService as the messaging host would (StartApp.push). */
@RunWith(RobolectricTestRunner::class)
class PushMessagesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = app.getSystemService(NotificationManager::class.java)

    /**
     * commit writes synchronously, so the flag is saved before the push call that follows.
     */
    private fun enable() = app.getSharedPreferences("app_prefs", 0).edit().putBoolean("fcm_enabled", true).commit()

    /** The one notification that [data] posts. */
    private fun post(vararg data: Pair<String, String>): Notification {
        // Clears notifications left by earlier posts in the same test.
        manager.cancelAll()
        return StartApp.push(app, mapOf(*data)).single()
    }

    private val Notification.title get() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    private val Notification.tap get() = shadowOf(contentIntent).savedIntent

    @Test
    fun notificationMessageIsShownAndOpensMainActivity() {
        enable()
        val shown = post("gcm.n.e" to "1", "gcm.n.title" to "Outage", "gcm.n.body" to "Mobile internet is limited",
            "open_id" to "news/42", "data_id" to "n-42")
        assertEquals("push_channel", shown.channelId)
        assertEquals("Outage", shown.title)
        assertEquals("Mobile internet is limited", shown.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        val tap = shown.tap
        assertEquals(MainActivity::class.java.name, tap.component!!.className)
        assertEquals(Uri.parse("bezsvyazi://news/42"), tap.data)
        assertEquals("n-42", tap.getStringExtra("fcm_data_id"))
        assertEquals("Outage", tap.getStringExtra("fcm_title"))
        assertEquals("Mobile internet is limited", tap.getStringExtra("fcm_body"))
        // After one post the manager holds exactly these two channels.
        assertEquals(setOf("push_channel", "connection_status_channel"), manager.notificationChannels.map { it.id }.toSet())
    }

    @Test
    fun nothingIsShownWhilePreferenceOrNotificationsAreOffOrWithoutBody() {
        // The preference is still off here; next it is on but the map has no body; last,
        // notifications are disabled for the app.
        assertTrue(StartApp.push(app, mapOf("title" to "T", "body" to "B")).isEmpty())
        enable()
        assertTrue(StartApp.push(app, mapOf("title" to "T", "gcm.n.e" to "1", "gcm.n.title" to "T")).isEmpty())
        shadowOf(manager).setNotificationsEnabled(false)
        assertTrue(StartApp.push(app, mapOf("body" to "B")).isEmpty())
    }

    @Test
    fun titleFallsBackFromNotificationToDataToAppName() {
        enable()
        // Title order: gcm.n.title first, then the data title, then the app name.
        assertEquals("N", post("gcm.n.e" to "1", "gcm.n.title" to "N", "title" to "D", "body" to "B").title)
        assertEquals("D", post("gcm.n.e" to "1", "gcm.n.body" to "B", "title" to "D").title)
        assertEquals(app.getString(R.string.app_name), post("body" to "B").title)
    }

    @Test
    fun openIdBecomesAppUriAndRefusedDataIdIsLeftOut() {
        enable()
        // An open_id that is already a full bezsvyazi URI is kept as it is.
        assertEquals(Uri.parse("bezsvyazi://promo/7"), post("body" to "B", "open_id" to "bezsvyazi://promo/7").tap.data)
        // A data_id with path segments is left out, and with no open_id the tap has no data.
        val plain = post("body" to "B", "data_id" to "../etc/passwd").tap
        assertNull(plain.data)
        assertFalse(plain.hasExtra("fcm_data_id"))
        assertFalse(plain.hasExtra("open_id"))
    }
}
