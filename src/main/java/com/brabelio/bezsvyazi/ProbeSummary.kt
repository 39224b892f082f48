/*
 * Holds response-time statistics in milliseconds plus a success percentage.
 */
package com.brabelio.bezsvyazi

data class ProbeSummary(
    val averageResponseTime: Long,
    val medianResponseTime: Long,
    val p95ResponseTime: Long,
    val successRatePercent: Int
)
