package com.brabelio.bezsvyazi

/**
 * Decides whether a check looks like whitelist mode: no foreign host answered, yet a local one did.
 */
object WhitelistTriggerEvaluator {
    fun shouldShowWhitelist(stage1Results: List<CheckResult>, stage2Results: List<CheckResult>): Boolean =
        stage1Results.isNotEmpty() &&
            stage1Results.none { it is CheckResult.Success } &&
            stage2Results.any { it is CheckResult.Success }
}
