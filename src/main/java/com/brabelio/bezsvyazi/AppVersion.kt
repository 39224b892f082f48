/*
 * Holds an app version as a display name plus an integer code.
 */
package com.brabelio.bezsvyazi

data class AppVersion(
    val versionName: String,
    val versionCode: Int
)
