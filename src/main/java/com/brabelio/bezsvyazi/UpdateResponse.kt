/*
 * Holds the update-check reply that Gson fills from snake_case JSON keys, with version, download
 * and disabled-version data, optional Russian and English changelogs, and force-update settings.
 * Defaults are declared for the changelog and force-update fields.
 */
package com.brabelio.bezsvyazi

import android.content.Context
import com.google.gson.annotations.SerializedName

data class UpdateResponse(
    @SerializedName("latest_version") val latestVersion: String,
    @SerializedName("latest_version_code") val latestVersionCode: Int,
    @SerializedName("download_url") val downloadUrl: String,
    @SerializedName("disabled_versions") val disabledVersions: List<String>,
    @SerializedName("disabled_version_codes") val disabledVersionCodes: List<Int>,

    // Changelog fields
    @SerializedName("changelog_ru") val changelogRu: String? = null,
    @SerializedName("changelog_en") val changelogEn: String? = null,

    // Force update fields
    @SerializedName("force_update") val forceUpdate: Boolean = false,
    @SerializedName("min_required_version_code") val minRequiredVersionCode: Int = 1
) {
    // Returns changelog in the saved app language, falling back to the other one.
    fun getLocalizedChangelog(context: Context): String? {
        val savedLanguage = LocaleHelper.getSavedLanguage(context)

        return when (savedLanguage) {
            "en" -> changelogEn ?: changelogRu
            "ru" -> changelogRu ?: changelogEn
            else -> {
                // Any saved language other than "en" or "ru" prefers Russian, so "de" gets
                // changelogRu, or changelogEn if that is null; the result is null only when both
                // changelogs are null.
                changelogRu ?: changelogEn
            }
        }
    }
}
