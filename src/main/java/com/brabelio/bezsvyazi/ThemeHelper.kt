/*
 * Keeps the chosen theme as one of three string keys in private preferences and maps a key either
 * to AppCompat's night mode or to its display name. Callers read the key with getSavedTheme, store
 * it with saveTheme and apply it with applyTheme. A missing or unknown key counts as following the
 * system in every mapping.
 */
package com.brabelio.bezsvyazi

import android.content.Context
import androidx.appcompat.app.AppCompatDelegate

/**
 * Saves the chosen theme and applies it as AppCompat's night mode.
 */
object ThemeHelper {
    private const val PREFS_NAME = "app_preferences"
    private const val KEY_THEME = "selected_theme"

    const val THEME_SYSTEM = "system"
    const val THEME_LIGHT = "light"
    const val THEME_DARK = "dark"

    /**
     * When nothing is stored the default is the system theme; the elvis also covers a stored null.
     */
    fun getSavedTheme(context: Context): String =
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            .getString(KEY_THEME, THEME_SYSTEM) ?: THEME_SYSTEM

    fun saveTheme(context: Context, theme: String) {
        // apply writes in the background, so a read straight after this call already sees the new
        // key.
        context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
            .putString(KEY_THEME, theme).apply()
    }

    fun applyTheme(theme: String) {
        AppCompatDelegate.setDefaultNightMode(
            when (theme) {
                THEME_LIGHT -> AppCompatDelegate.MODE_NIGHT_NO
                THEME_DARK -> AppCompatDelegate.MODE_NIGHT_YES
                else -> AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM
            }
        )
    }

    fun getThemeDisplayName(context: Context, theme: String): String = when (theme) {
        THEME_LIGHT -> context.getString(R.string.theme_light)
        THEME_DARK -> context.getString(R.string.theme_dark)
        else -> context.getString(R.string.theme_system)
    }

    fun getAvailableThemes(): List<String> = listOf(THEME_SYSTEM, THEME_LIGHT, THEME_DARK)
}
