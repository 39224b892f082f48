/*
 * Summary of a batch of checks: overall status, counts and response-time statistics.
 */
package com.brabelio.bezsvyazi

data class FinalResult(
    val status: ConnectionStatus,
    val totalChecked: Int,
    val successCount: Int,
    val averageResponseTime: Long,
    val successRatePercent: Int,
    val medianResponseTime: Long,
    val p95ResponseTime: Long
)
