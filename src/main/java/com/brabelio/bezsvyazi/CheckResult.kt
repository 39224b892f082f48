/*
 * Models one site check outcome as either a timed success or a failure with a reason, both
 * carrying stage and attempt.
 */
package com.brabelio.bezsvyazi

sealed class CheckResult {
    data class Success(
        val site: String,
        val pingMs: Long,
        val stage: Int,
        val probeMethod: ProbeMethod,
        val attemptNumber: Int
    ) : CheckResult()

    /**
     * Attempt number defaults to 1 and debug message to null.
     */
    data class Failure(
        val site: String,
        val stage: Int,
        val failureReason: FailureReason,
        val debugMessage: String? = null,
        val attemptNumber: Int = 1
    ) : CheckResult()
}
