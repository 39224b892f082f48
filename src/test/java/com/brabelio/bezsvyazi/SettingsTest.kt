/*
 * Robolectric tests for the bottom navigation, the settings list and background connection
 * monitoring. Rows are reached by adapter position in the settings RecyclerView, and choose taps a
 * row and then an item of the AlertDialog it opens. idle advances the main looper by 300 ms, and
 * until repeats that with real sleeps while work finishes on other threads. The monitoring test
 * starts WorkManager through the androidx startup provider and runs ConnectionCheckWorker against
 * stub hosts that fail or answer, reading the posted notifications and the unique work's state.
 * Global state changed here, such as night mode, SDK_INT and the default locale, is put back
 * afterwards.
 */
package com.brabelio.bezsvyazi

import android.Manifest
import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.recyclerview.widget.RecyclerView
import androidx.startup.InitializationProvider
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.materialswitch.MaterialSwitch
import java.time.Duration
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.util.ReflectionHelpers
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val prefs get() = app.getSharedPreferences("app_prefs", Context.MODE_PRIVATE)

    /** Screens of earlier test classes were never destroyed: AppCompat would apply a night mode to them too. */
    @Before
    fun forgetEarlierScreens() =
        (AppCompatDelegate::class.java.getDeclaredField("sActivityDelegates").apply { isAccessible = true }.get(null) as MutableCollection<*>).clear()

    /**
     * Restores the process-wide default night mode that the theme choice changes.
     */
    @After
    fun resetNightMode() = AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM)

    /**
     * Moving the clock 300 ms ahead also runs delayed main-thread posts, not only the ones due
     * now.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))

    private fun until(what: String, condition: () -> Boolean) {
        // Up to 300 rounds of 300 ms looper time plus a 30 ms real sleep, at least 9 s in all,
        // before it fails with the given name.
        repeat(300) { if (condition()) return; idle(); Thread.sleep(30) }
        throw AssertionError("timed out waiting for $what")
    }

    /**
     * Only rows the RecyclerView has laid out have a holder; for any other position the !! throws.
     */
    private fun row(activity: Activity, position: Int) =
        activity.findViewById<RecyclerView>(R.id.settingsRecyclerView).findViewHolderForAdapterPosition(position)!!.itemView

    private fun summary(activity: Activity, position: Int) = row(activity, position).findViewById<TextView>(R.id.preferenceSummary).text.toString()

    /** Taps the row, then the dialog's choice at [choice]. */
    private fun choose(activity: Activity, position: Int, choice: Int) {
        row(activity, position).performClick()
        (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, choice, choice.toLong())
        idle()
    }

    @Test
    fun eachTabOpensTheOtherThreeFinishesAndMarksItsOwn() {
        val tabs = mapOf(R.id.navigation_home to MainActivity::class.java, R.id.navigation_ping to PingActivity::class.java,
            R.id.navigation_speedtest to SpeedtestActivity::class.java, R.id.navigation_settings to SettingsActivity::class.java)
        for ((own, screen) in tabs) {
            val activity = Robolectric.buildActivity(screen).setup().get()
            val navigation = activity.findViewById<BottomNavigationView>(R.id.bottomNavigation)
            assertEquals(own, navigation.selectedItemId)
            // tabs - own removes the screen's own entry by key, so each of the other three tabs is
            // tried once.
            for ((tab, target) in tabs - own) {
                navigation.selectedItemId = tab
                idle()
                assertEquals(target.name, shadowOf(activity).nextStartedActivity.component!!.className)
            }
            // Leaving for another tab finishes the screen that was left.
            assertTrue(activity.isFinishing)
        }
    }

    @Test
    fun settingsListSavesAppliesAndShowsEachChoice() {
        val controller = Robolectric.buildActivity(SettingsActivity::class.java).setup()
        // Row 8 shows the version and row 9 the developer name.
        assertEquals("1.0", summary(controller.get(), 8))
        assertEquals(app.getString(R.string.developer_name), summary(controller.get(), 9))

        // Dialog items follow getAvailableLanguages, so the index of de is the item to tap.
        choose(controller.get(), 1, LocaleHelper.getAvailableLanguages().indexOf("de"))
        assertEquals("de", AppCompatDelegate.getApplicationLocales().toLanguageTags())
        assertEquals(app.getString(R.string.language_german), summary(controller.get(), 1))

        choose(controller.get(), 2, ThemeHelper.getAvailableThemes().indexOf(ThemeHelper.THEME_DARK))
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode())
        assertEquals(app.getString(R.string.theme_dark), summary(controller.get(), 2))

        // The count is saved under ping_count and shown in the row's summary.
        choose(controller.get(), 3, SettingsActivity.PING_COUNT_OPTIONS.indexOf(10))
        assertEquals(10, prefs.getInt("ping_count", 0))
        assertEquals(app.getString(R.string.ping_count_summary, 10), summary(controller.get(), 3))
    }

    /** Before Android 13 the app applies the language itself; the system choice brings the device's back. */
    @Test
    fun beforeAndroid13SystemLanguageReturnsToTheDevicesLanguage() {
        val device = Locale.getDefault()
        val sdk = Build.VERSION.SDK_INT
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Makes the app see Android 12L; the finally block restores SDK_INT and the default locale
        // for later tests.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.S_V2)
        try {
            choose(activity, 1, LocaleHelper.getAvailableLanguages().indexOf("de"))
            assertEquals(Locale("de"), Locale.getDefault())
            choose(activity, 1, LocaleHelper.getAvailableLanguages().indexOf(LocaleHelper.LANG_SYSTEM))
            assertEquals(device, Locale.getDefault())
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
            Locale.setDefault(device)
        }
    }

    @Test
    fun monitoringAsksPermissionEnqueuesNotifiesOnlyOnChangeAndCancels() {
        StubServer.useHosts("hosts-offline")
        StubServer.start()
        // Runs the startup provider so that WorkManager is initialized before getInstance.
        Robolectric.setupContentProvider(InitializationProvider::class.java, app.packageName + ".androidx-startup")
        val notifications = app.getSystemService(NotificationManager::class.java)
        val work = WorkManager.getInstance(app)
        // State of the single unique monitoring work, or null while none is enqueued.
        fun status() = work.getWorkInfosForUniqueWork(ConnectionCheckWorker.WORK_NAME).get().singleOrNull()?.state
        // Texts of the posted notifications, cleared after reading so each check sees only new
        // ones.
        fun posted() = shadowOf(notifications).allNotifications.map { it.extras.getCharSequence(Notification.EXTRA_TEXT).toString() }
            .also { notifications.cancelAll() }
        fun runWorker() {
            // A one-off run of the same worker outside the periodic schedule, awaited until it
            // finishes.
            val id = OneTimeWorkRequest.from(ConnectionCheckWorker::class.java).also { work.enqueue(it) }.id
            until("the worker") { work.getWorkInfoById(id).get()!!.state.isFinished }
        }

        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        fun monitoring() = row(activity, 4).findViewById<MaterialSwitch>(R.id.preferenceSwitch)
        // Denied: nothing saved or enqueued, the switch goes back off.
        monitoring().isChecked = true
        // Turning the switch on first requests POST_NOTIFICATIONS.
        val asked = shadowOf(activity).lastRequestedPermission!!
        assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), asked.requestedPermissions.toList())
        // Builds the result intent of a permission request and dispatches it back as a denial.
        val denied = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
            .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", intArrayOf(PackageManager.PERMISSION_DENIED))
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, denied)
        idle()
        assertFalse(monitoring().isChecked)
        assertFalse(prefs.getBoolean(SettingsActivity.KEY_BACKGROUND_MONITORING, false))
        assertNull(status())

        // Granted: saved, enqueued, battery question; its first run with every probe host failing
        // reports "lost" against the stored default of connected.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // With the permission granted the switch saves the preference and starts monitoring.
        monitoring().isChecked = true
        assertTrue(prefs.getBoolean(SettingsActivity.KEY_BACKGROUND_MONITORING, false))
        // The dialog titled battery_opt_title opens once monitoring is on.
        assertEquals(app.getString(R.string.battery_opt_title), (ShadowDialog.getLatestDialog() as AlertDialog).findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        until("the lost notice") { shadowOf(notifications).allNotifications.isNotEmpty() }
        assertEquals(listOf(app.getString(R.string.notif_connection_lost)), posted())
        // The notice is posted just before the run ends; the periodic work then waits for its next period.
        until("the next period") { status() == WorkInfo.State.ENQUEUED }
        // Hosts still fail, the state is unchanged, so nothing is posted.
        runWorker()
        assertEquals(emptyList<String>(), posted())
        // The hosts answer again: one restored notice, then none on the next unchanged run.
        StubServer.useHosts("hosts")
        runWorker()
        assertEquals(listOf(app.getString(R.string.notif_connection_restored)), posted())
        runWorker()
        assertEquals(emptyList<String>(), posted())

        // Turning off clears the preference and cancels the unique work.
        monitoring().isChecked = false
        assertFalse(prefs.getBoolean(SettingsActivity.KEY_BACKGROUND_MONITORING, false))
        until("the cancel") { status() == WorkInfo.State.CANCELLED }
    }
}
