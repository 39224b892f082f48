package com.brabelio.bezsvyazi

import android.os.Build
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

/**
 * Base activity that handles update checking for all activities
 */
abstract class BaseActivity : AppCompatActivity() {

    private lateinit var updateChecker: UpdateChecker
    private var isUpdateCheckRunning = false
    /**
     * Never reset, so after one dialog this activity instance skips checks on later resumes.
     */
    private var updateDialogShown = false

    /** Overridden by screens that report a screen option or the Pro feature; both off here. */
    open fun hasScreenOption() = false
    open fun isProEnabled() = false

    override fun onCreate(savedInstanceState: Bundle?) {
        // Apply theme before super.onCreate()
        ThemeHelper.applyTheme(ThemeHelper.getSavedTheme(this))

        super.onCreate(savedInstanceState)

        // Apply saved language on Android 12 and below
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val savedLang = LocaleHelper.getSavedLanguage(this)
            LocaleHelper.setLanguage(this, savedLang)
        }

        // Created here so it is set before onResume, which always follows onCreate.
        updateChecker = UpdateChecker(this)
    }

    override fun onResume() {
        super.onResume()

        // Only check for updates if not already shown and not already checking
        if (!updateDialogShown && !isUpdateCheckRunning) {
            checkForUpdates()
        }
    }

    private fun checkForUpdates() {
        // Prevent multiple simultaneous checks
        if (isUpdateCheckRunning) {
            return
        }

        // Set before launching so a resume during a running check starts no second one.
        isUpdateCheckRunning = true

        // lifecycleScope runs on the main thread and is cancelled when the activity is destroyed.
        lifecycleScope.launch {
            try {
                when (val result = updateChecker.checkForUpdates()) {
                    is UpdateCheckResult.UpdateAvailable -> {
                        updateDialogShown = true
                        UpdateDialog.showUpdateAvailableCard(this@BaseActivity, result.update)
                    }
                    is UpdateCheckResult.VersionDisabled -> {
                        updateDialogShown = true
                        UpdateDialog.showVersionDisabledCard(this@BaseActivity, result.update)
                    }
                    is UpdateCheckResult.NoUpdate -> {
                        // No update needed
                    }
                    is UpdateCheckResult.Error -> {
                        // Silently fail - don't show error to user
                    }
                }
            } catch (e: Exception) {
                // Silently handle any exceptions
            } finally {
                // Cleared in finally so an error or exception still allows a retry on the next
                // resume.
                isUpdateCheckRunning = false
            }
        }
    }
}
