package com.brabelio.bezsvyazi

sealed class CheckResult {
    data class Success(
        val hostName: String,
        val responseTime: Long,
        val stage: Int,
        val method: ProbeMethod,
        val attempt: Int
    ) : CheckResult()

    /**
     * Omitted fields default to no message and first attempt.
     */
    data class Failure(
        val hostName: String,
        val stage: Int,
        val reason: FailureReason,
        val rawMessage: String? = null,
        val attempt: Int = 1
    ) : CheckResult()
}
