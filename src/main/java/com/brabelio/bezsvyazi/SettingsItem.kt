package com.brabelio.bezsvyazi

/**
 * Being sealed lets the adapter's when expressions cover every case without an else branch.
 */
sealed class SettingsItem {
    data class Header(val title: String) : SettingsItem()
    data class Preference(
        val title: String,
        val summary: String?,
        val icon: Int,
        val onClick: (() -> Unit)?
    ) : SettingsItem()
    data class Switch(
        val title: String,
        val summary: String,
        val icon: Int,
        val isChecked: Boolean,
        val onCheckedChange: (Boolean) -> Unit
    ) : SettingsItem()
}
