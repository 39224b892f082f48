/*
 * Turns a list of check results into a ProbeSummary. The success rate counts every result, while
 * the average, median and 95th-percentile times use only the pingMs values of successful results.
 * Those values are sorted once, and the same sorted list is passed to the median and percentile
 * helpers.
 */
package com.brabelio.bezsvyazi

import kotlin.math.ceil
import kotlin.math.roundToInt
import kotlin.math.roundToLong

object ProbeSummaryCalculator {
    fun calculate(results: List<CheckResult>): ProbeSummary {
        val successResults = results.filterIsInstance<CheckResult.Success>()
        // An empty input gives 0 instead of dividing by zero; for example, 3 successes out of 4
        // results gives 75.
        val successRatePercent = if (results.isEmpty()) {
            0
        } else {
            ((successResults.size.toDouble() / results.size.toDouble()) * 100.0).roundToInt()
        }

        // With no successes every time is 0, but the rate computed above is still reported, so 0
        // failures-only input keeps its 0 percent.
        if (successResults.isEmpty()) {
            return ProbeSummary(
                averageResponseTime = 0L,
                medianResponseTime = 0L,
                p95ResponseTime = 0L,
                successRatePercent = successRatePercent
            )
        }

        val responseTimes = successResults
            .map { it.pingMs }
            .sorted()

        return ProbeSummary(
            averageResponseTime = responseTimes.average().roundToLong(),
            medianResponseTime = median(responseTimes),
            p95ResponseTime = percentile(responseTimes, 95),
            successRatePercent = successRatePercent
        )
    }

    /**
     * Expects a non-empty list sorted ascending; calculate guarantees both before calling.
     */
    private fun median(sortedTimes: List<Long>): Long {
        // For 4 items middle is 2, so indexes 1 and 2 are averaged and rounded; for 5 items index
        // 2 is taken directly.
        val middle = sortedTimes.size / 2
        return if (sortedTimes.size % 2 == 0) {
            ((sortedTimes[middle - 1] + sortedTimes[middle]) / 2.0).roundToLong()
        } else {
            sortedTimes[middle]
        }
    }

    private fun percentile(sortedTimes: List<Long>, percentile: Int): Long {
        if (sortedTimes.isEmpty()) {
            return 0L
        }

        // Nearest-rank percentile: for 10 times, ceil(0.95 * 10) = 10, giving index 9; for 1 time,
        // ceil(0.95) = 1, giving index 0, and the clamp keeps the rank between 1 and size.
        val index = ceil((percentile / 100.0) * sortedTimes.size)
            .toInt()
            .coerceIn(1, sortedTimes.size) - 1

        return sortedTimes[index]
    }
}
