/*
 * Defines the three closed kinds of settings row that SettingsAdapter displays.
 */
package com.brabelio.bezsvyazi

sealed class SettingsItem {
    data class Header(val title: String) : SettingsItem()
    data class Preference(
        val title: String,
        val subtitle: String?,
        val iconRes: Int,
        val onClick: (() -> Unit)?
    ) : SettingsItem()
    data class Switch(
        val title: String,
        val subtitle: String,
        val iconRes: Int,
        val isChecked: Boolean,
        val onToggle: (Boolean) -> Unit
    ) : SettingsItem()
}
