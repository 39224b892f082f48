package com.brabelio.bezsvyazi

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import android.content.res.Resources
import android.os.Build
import androidx.appcompat.app.AppCompatDelegate
import androidx.core.os.ConfigurationCompat
import androidx.core.os.LocaleListCompat
import java.util.Locale

/**
 * Вспомогательный объект для управления языком приложения.
 * Использует AppCompatDelegate.setApplicationLocales() для Android 13+ (API 33)
 * и метод обратной совместимости для более старых версий.
 */
object LocaleHelper {
    
    private const val PREFS_NAME = "app_preferences"
    /**
     * Renaming this key drops every user's saved choice.
     */
    private const val KEY_LANGUAGE = "selected_language"

    // Коды языков
    const val LANG_SYSTEM = "system"
    const val LANG_RUSSIAN = "ru"
    const val LANG_ENGLISH = "en"
    const val LANG_UKRAINIAN = "uk"
    const val LANG_GERMAN = "de"
    const val LANG_FRENCH = "fr"
    const val LANG_SPANISH = "es"
    const val LANG_CHINESE = "zh"
    const val LANG_ARABIC = "ar"
    const val LANG_TURKISH = "tr"

    private fun getPrefs(context: Context): SharedPreferences {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
    }

    /**
     * Получает сохранённый код языка.
     * @return код языка (ru, en, uk, ...) или "system" для системного языка
     */
    fun getSavedLanguage(context: Context): String {
        // The elvis fallback keeps the result non-null even if a null was stored.
        return getPrefs(context).getString(KEY_LANGUAGE, LANG_SYSTEM) ?: LANG_SYSTEM
    }

    /**
     * Устанавливает язык приложения.
     * Использует AppCompatDelegate.setApplicationLocales() для Android 13+ (API 33).
     */
    fun setLanguage(context: Context, languageCode: String) {
        // Сохраняем выбор
        getPrefs(context).edit().putString(KEY_LANGUAGE, languageCode).apply()

        // On Android 13+ AppCompat hands the choice to the platform, which keeps it and applies it
        // itself; older versions get it only through the manual path below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Android 13+ — через AppCompatDelegate
            val localeList = if (languageCode == LANG_SYSTEM) {
                // An empty list means the app follows the system language again.
                LocaleListCompat.getEmptyLocaleList() // Сброс на системный
            } else {
                LocaleListCompat.forLanguageTags(languageCode)
            }
            AppCompatDelegate.setApplicationLocales(localeList)
        } else {
            // Более старые версии — ручное применение
            applyLanguageForOldVersions(context, languageCode)
        }
    }

    /**
     * Применяет язык для Android до версии 13.
     * Для этих версий используется старый подход через Configuration.
     */
    private fun applyLanguageForOldVersions(context: Context, languageCode: String) {
        val locale = if (languageCode == LANG_SYSTEM) {
            // Используем системный язык устройства. The system resources hold it; the default
            // locale may still hold an earlier choice.
            ConfigurationCompat.getLocales(Resources.getSystem().configuration).get(0) ?: Locale.getDefault()
        } else {
            // Only a language is set here, with no region or script; for example, "zh" stays plain
            // "zh".
            Locale(languageCode)
        }
        
        // This changes the process-wide default locale, which number and date formatting also use.
        Locale.setDefault(locale)
        val config = context.resources.configuration
        config.setLocale(locale)
        
        // Обновляем контекст и ресурсы
        @Suppress("DEPRECATION")
        context.createConfigurationContext(config)
        // This rewrites the configuration of this context's resources in place, so only strings
        // loaded afterwards use the new language.
        @Suppress("DEPRECATION")
        context.resources.updateConfiguration(config, context.resources.displayMetrics)
    }

    /**
     * Возвращает человекочитаемое название языка
     */
    fun getLanguageDisplayName(context: Context, languageCode: String): String {
        // Any unknown stored code is shown as the system option.
        return when (languageCode) {
            LANG_SYSTEM -> context.getString(R.string.language_system)
            LANG_RUSSIAN -> context.getString(R.string.language_russian)
            LANG_ENGLISH -> context.getString(R.string.language_english)
            LANG_UKRAINIAN -> context.getString(R.string.language_ukrainian)
            LANG_GERMAN -> context.getString(R.string.language_german)
            LANG_FRENCH -> context.getString(R.string.language_french)
            LANG_SPANISH -> context.getString(R.string.language_spanish)
            LANG_CHINESE -> context.getString(R.string.language_chinese)
            LANG_ARABIC -> context.getString(R.string.language_arabic)
            LANG_TURKISH -> context.getString(R.string.language_turkish)
            else -> context.getString(R.string.language_system)
        }
    }

    /**
     * Возвращает список доступных языков для отображения в UI
     */
    fun getAvailableLanguages(): List<String> {
        // This order is the order shown in the UI. Each code here has a matching case in
        // getLanguageDisplayName.
        return listOf(
            LANG_SYSTEM,
            LANG_RUSSIAN,
            LANG_ENGLISH,
            LANG_UKRAINIAN,
            LANG_GERMAN,
            LANG_FRENCH,
            LANG_SPANISH,
            LANG_CHINESE,
            LANG_ARABIC,
            LANG_TURKISH
        )
    }
}
