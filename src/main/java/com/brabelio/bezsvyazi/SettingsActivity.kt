/*
 * Builds the settings screen as one RecyclerView list of headers, tappable preferences and a
 * switch, and handles what each row does. setupRecyclerView reads the current language, theme,
 * ping count and monitoring flag and builds a fresh list on every call, so the dialogs call it
 * again, or recreate the activity, after saving a change so the subtitles update. Ping count and
 * the monitoring flag live in the app_prefs shared preferences. Turning monitoring on goes through
 * a notification permission check, saves the flag, schedules a periodic ConnectionCheckWorker and
 * may offer a battery optimization exemption. The bottom navigation fades the content out and
 * replaces this activity with another top-level one.
 */
package com.brabelio.bezsvyazi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import android.provider.Settings
import android.view.View
import androidx.activity.result.contract.ActivityResultContracts
import androidx.core.content.ContextCompat
import androidx.core.net.toUri
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import java.util.concurrent.TimeUnit

class SettingsActivity : BaseActivity() {

  private lateinit var settingsRecyclerView: RecyclerView
  private lateinit var bottomNavigation: BottomNavigationView
  private lateinit var adapter: SettingsAdapter

  /**
   * Registered as a field initializer because the Activity Result API requires registration before
   * the activity is started. The callback only runs after a launch from the switch, by which time
   * setupRecyclerView has assigned adapter. On denial the flag was never written, so it stays
   * false, and the rows are rebound from the item list built when monitoring was off.
   */
  private val notificationPermissionLauncher =
    registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
      if (granted) enableBackgroundMonitoring() else adapter.notifyDataSetChanged()
    }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)

    // Apply saved language only on API < 33
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
      val savedLanguage = LocaleHelper.getSavedLanguage(this)
      LocaleHelper.setLanguage(this, savedLanguage)
    }

    setContentView(R.layout.activity_settings)

    initViews()
    setupBottomNavigation()
    setupRecyclerView()
  }

  private fun initViews() {
    settingsRecyclerView = findViewById(R.id.settingsRecyclerView)
    bottomNavigation = findViewById(R.id.bottomNavigation)
  }

  private fun setupBottomNavigation() {
    // Marks Settings as selected before the listener is attached, so this assignment does not
    // trigger a navigation.
    bottomNavigation.selectedItemId = R.id.navigation_settings
    // A null tint list keeps each icon in its drawable's own colors instead of tinting it with the
    // selection state.
    bottomNavigation.itemIconTintList = null  // Show icons in their own colors
    bottomNavigation.setOnItemSelectedListener { item ->
      when (item.itemId) {
        R.id.navigation_home -> {
          navigateToActivity(MainActivity::class.java)
          true
        }
        R.id.navigation_ping -> {
          navigateToActivity(PingActivity::class.java)
          true
        }
        R.id.navigation_speedtest -> {
          navigateToActivity(SpeedtestActivity::class.java)
          true
        }
        R.id.navigation_settings -> {
          // Already on Settings
          true
        }
        else -> false
      }
    }
  }

  private fun navigateToActivity(activityClass: Class<*>) {
    val scrollView = findViewById<View>(R.id.scrollView)
    // Fades the content out over 150 ms and only then starts the target activity, so the swap
    // happens once the screen is blank.
    scrollView.animate()
      .alpha(0f)
      .setDuration(150L)
      .withEndAction {
        startActivity(Intent(this, activityClass))
        // overrideActivityTransition exists from API 34; older versions fall back to the
        // deprecated overridePendingTransition with the same fade animations.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
          overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.fade_in, R.anim.fade_out)
        } else {
          @Suppress("DEPRECATION")
          overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
        }
        // Finishing keeps a single top-level screen in the back stack instead of piling up one
        // activity per tab switch.
        finish()
      }
      .start()
  }

  private fun setupRecyclerView() {
    // Every value is read again here rather than cached, which is what lets the dialogs refresh
    // the list by calling this method again.
    val currentLanguage = LocaleHelper.getSavedLanguage(this)
    val languageDisplayName = LocaleHelper.getLanguageDisplayName(this, currentLanguage)
    val currentTheme = ThemeHelper.getSavedTheme(this)
    val themeDisplayName = ThemeHelper.getThemeDisplayName(this, currentTheme)
    val pingCount = getPingCount()
    val bgMonitoringEnabled = getBackgroundMonitoringStatus()

    val settingsItems = listOf(
      SettingsItem.Header(getString(R.string.general_settings)),
      SettingsItem.Preference(
        title = getString(R.string.language_settings),
        subtitle = languageDisplayName,
        iconRes = R.drawable.ic_language,
        onClick = { showLanguageDialog() }
      ),
      SettingsItem.Preference(
        title = getString(R.string.theme_settings),
        subtitle = themeDisplayName,
        iconRes = R.drawable.ic_settings,
        onClick = { showThemeDialog() }
      ),
      SettingsItem.Preference(
        title = getString(R.string.ping_count_settings),
        subtitle = getString(R.string.ping_count_summary, pingCount),
        iconRes = R.drawable.ic_ping,
        onClick = { showPingCountDialog() }
      ),
      SettingsItem.Switch(
        title = getString(R.string.background_monitoring),
        subtitle = getString(R.string.background_monitoring_summary),
        iconRes = R.drawable.ic_home,
        isChecked = bgMonitoringEnabled,
        onToggle = { checked -> toggleBackgroundMonitoring(checked) }
      ),
      SettingsItem.Header(getString(R.string.beta_testing)),
      SettingsItem.Preference(
        title = getString(R.string.beta_join),
        subtitle = getString(R.string.beta_summary),
        iconRes = R.drawable.ic_info,
        onClick = { openBetaLink() }
      ),
      SettingsItem.Header(getString(R.string.about)),
      SettingsItem.Preference(
        title = getString(R.string.app_version),
        subtitle = getAppVersion(),
        iconRes = R.drawable.ic_info,
        onClick = null
      ),
      SettingsItem.Preference(
        title = getString(R.string.developer),
        subtitle = getString(R.string.developer_name),
        iconRes = R.drawable.ic_person,
        onClick = null
      )
    )

    // A new adapter replaces the old one on each call, so a rebuild also resets any state held in
    // the previous adapter.
    adapter = SettingsAdapter(settingsItems)
    settingsRecyclerView.layoutManager = LinearLayoutManager(this)
    settingsRecyclerView.adapter = adapter
  }

  private fun getBackgroundMonitoringStatus(): Boolean {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getBoolean(KEY_BACKGROUND_MONITORING, false)
  }

  /**
   * Only the off path writes the flag directly; the on path writes it later, in
   * enableBackgroundMonitoring, and only once permission is settled.
   */
  private fun toggleBackgroundMonitoring(enabled: Boolean) {
    if (enabled) {
      requestNotificationPermissionThenEnable()
    } else {
      getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
        .putBoolean(KEY_BACKGROUND_MONITORING, false).apply()
      // Uses the same unique work name that enableBackgroundMonitoring enqueues under, so this
      // cancels that periodic job.
      WorkManager.getInstance(this).cancelUniqueWork(ConnectionCheckWorker.WORK_NAME)
    }
  }

  private fun requestNotificationPermissionThenEnable() {
    // POST_NOTIFICATIONS is a runtime permission only from API 33; on older versions, or when it
    // is already granted, monitoring is enabled straight away.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
        ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS)
          != android.content.pm.PackageManager.PERMISSION_GRANTED) {
      notificationPermissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS)
      return
    }
    enableBackgroundMonitoring()
  }

  private fun enableBackgroundMonitoring() {
    getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
      .putBoolean(KEY_BACKGROUND_MONITORING, true).apply()

    // Fifteen minutes is the shortest interval WorkManager allows for periodic work.
    val workRequest = PeriodicWorkRequestBuilder<ConnectionCheckWorker>(15, TimeUnit.MINUTES).build()
    WorkManager.getInstance(this).enqueueUniquePeriodicWork(
      ConnectionCheckWorker.WORK_NAME,
      ExistingPeriodicWorkPolicy.UPDATE,
      workRequest
    )

    val powerManager = getSystemService(Context.POWER_SERVICE) as PowerManager
    // The exemption prompt appears on every enable for as long as the app is still subject to
    // battery optimizations; choosing skip changes nothing else.
    if (!powerManager.isIgnoringBatteryOptimizations(packageName)) {
      MaterialAlertDialogBuilder(this)
        .setTitle(getString(R.string.battery_opt_title))
        .setMessage(getString(R.string.battery_opt_message))
        .setPositiveButton(getString(R.string.battery_opt_open)) { _, _ ->
          startActivity(Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
            "package:$packageName".toUri()))
        }
        .setNegativeButton(getString(R.string.battery_opt_skip), null)
        .show()
    }
  }

  private fun openBetaLink() {
    // Shows a warning first and opens the beta testing page in an external viewer only if the user
    // confirms with OK.
    MaterialAlertDialogBuilder(this)
      .setTitle(R.string.beta_testing)
      .setMessage(R.string.beta_warning)
      .setPositiveButton(android.R.string.ok) { _, _ ->
        startActivity(Intent(Intent.ACTION_VIEW, "https://www.rustore.ru/catalog/app/com.brabelio.bezsvyazi?testingSubscription=beta".toUri()))
      }
      .setNegativeButton(android.R.string.cancel, null)
      .show()
  }

  /**
   * On API 33 and later the flags are passed as PackageInfoFlags, and older versions use the
   * deprecated int overload. If the package lookup throws NameNotFoundException, the fixed string
   * 1.0 is shown instead.
   */
  private fun getAppVersion(): String? {
    return try {
      val packageInfo = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        packageManager.getPackageInfo(packageName, PackageManager.PackageInfoFlags.of(0))
      } else {
        @Suppress("DEPRECATION")
        packageManager.getPackageInfo(packageName, 0)
      }
      packageInfo.versionName
    } catch (_: PackageManager.NameNotFoundException) {
      "1.0"
    }
  }

  /**
   * Falls back to DEFAULT_PING_COUNT, which is 5, when no count has been saved yet.
   */
  private fun getPingCount(): Int {
    return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
      .getInt(KEY_PING_COUNT, DEFAULT_PING_COUNT)
  }

  private fun savePingCount(count: Int) {
    getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
      .putInt(KEY_PING_COUNT, count)
      .apply()
  }

  private fun showLanguageDialog() {
    val languages = LocaleHelper.getAvailableLanguages()
    val languageNames = languages.map { LocaleHelper.getLanguageDisplayName(this, it) }.toTypedArray()
    val currentLanguage = LocaleHelper.getSavedLanguage(this)
    // If the saved language is not in the list, indexOf gives -1, and the dialog then opens with
    // no item checked.
    val selectedIndex = languages.indexOf(currentLanguage)

    MaterialAlertDialogBuilder(this)
      .setTitle(R.string.select_language)
      .setSingleChoiceItems(languageNames, selectedIndex) { dialog, which ->
        val selectedLanguage = languages[which]
        // If language didn't change, do nothing
        if (selectedLanguage == currentLanguage) {
          dialog.dismiss()
          return@setSingleChoiceItems
        }

        LocaleHelper.setLanguage(this, selectedLanguage)

        // Below API 33 the activity is recreated so every view is inflated again in the new
        // locale; on newer versions only the list is rebuilt with the new display names.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
          recreate()
        } else {
          setupRecyclerView()
        }

        dialog.dismiss()
      }
      .setNegativeButton(android.R.string.cancel, null)
      .show()
  }

  private fun showThemeDialog() {
    val themes = ThemeHelper.getAvailableThemes()
    val themeNames = themes.map { ThemeHelper.getThemeDisplayName(this, it) }.toTypedArray()
    val currentTheme = ThemeHelper.getSavedTheme(this)
    val selectedIndex = themes.indexOf(currentTheme)

    MaterialAlertDialogBuilder(this)
      .setTitle(R.string.select_theme)
      .setSingleChoiceItems(themeNames, selectedIndex) { dialog, which ->
        val selectedTheme = themes[which]
        // If theme didn't change, do nothing
        if (selectedTheme == currentTheme) {
          dialog.dismiss()
          return@setSingleChoiceItems
        }

        ThemeHelper.saveTheme(this, selectedTheme)
        ThemeHelper.applyTheme(selectedTheme)

        // The activity is recreated so the newly applied theme takes effect on this screen.
        recreate()
        dialog.dismiss()
      }
      .setNegativeButton(android.R.string.cancel, null)
      .show()
  }

  private fun showPingCountDialog() {
    val options = PING_COUNT_OPTIONS
    val optionNames = options.map { getString(R.string.ping_count_summary, it) }.toTypedArray()
    val currentCount = getPingCount()
    // A saved count missing from the options, for example 7, gives -1 from indexOf, which is
    // raised to 0, so the first option, 3, is shown as selected.
    val selectedIndex = options.indexOf(currentCount).coerceAtLeast(0)

    MaterialAlertDialogBuilder(this)
      .setTitle(R.string.select_ping_count)
      .setSingleChoiceItems(optionNames, selectedIndex) { dialog, which ->
        val selectedCount = options[which]
        // The choice is saved even when it equals the current count, and the list is then rebuilt
        // so the ping count subtitle shows the new value.
        savePingCount(selectedCount)
        setupRecyclerView()
        dialog.dismiss()
      }
      .setNegativeButton(android.R.string.cancel, null)
      .show()
  }

  companion object {
    const val PREFS_NAME = "app_prefs"
    const val KEY_PING_COUNT = "ping_count"
    const val DEFAULT_PING_COUNT = 5
    const val KEY_BACKGROUND_MONITORING = "bg_monitoring"

    /**
     * These are the only counts the ping count dialog offers, listed in display order.
     */
    val PING_COUNT_OPTIONS = listOf(3, 5, 10)
  }
}
