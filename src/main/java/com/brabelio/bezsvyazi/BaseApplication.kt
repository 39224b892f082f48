package com.brabelio.bezsvyazi

import android.app.Application
import com.google.android.material.color.DynamicColors

/**
 * Runs once per process, before any activity is created.
 */
class BaseApplication : Application() {
    override fun onCreate() {
        super.onCreate()
        // Apply saved theme on app start
        ThemeHelper.applyTheme(ThemeHelper.getSavedTheme(this))
        // Apply Material You dynamic colors (Android 12+)
        DynamicColors.applyToActivitiesIfAvailable(this)
    }
}
