package com.brabelio.bezsvyazi

/**
 * What UpdateChecker found out about the installed version.
 */
sealed class UpdateCheckResult {
    data class UpdateAvailable(val update: UpdateResponse) : UpdateCheckResult()

    data class VersionDisabled(val update: UpdateResponse) : UpdateCheckResult()

    object NoUpdate : UpdateCheckResult()

    data class Error(val message: String) : UpdateCheckResult()
}
