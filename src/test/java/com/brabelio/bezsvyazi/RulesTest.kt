/*
 * Plain JUnit tests for rules that need no Android: probe summary maths, failure-reason mapping,
 * host normalization and the whitelist catalog. ok builds a successful probe result with a given
 * time in ms and fail a failed one, so summaries can be fed mixed lists in any order.
 */
package com.brabelio.bezsvyazi

import com.brabelio.bezsvyazi.FailureReason.*
import java.net.ConnectException
import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLHandshakeException
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class RulesTest {
    private fun ok(ms: Long) = CheckResult.Success("h", ms, 1, ProbeMethod.TCP_443, 1)
    private val fail = CheckResult.Failure("h", 1, UNKNOWN)

    @Test
    fun summaryRoundsHalfUpAndTakesNearestRank() {
        // An empty list and an all-failure list both give all zeros.
        assertEquals(ProbeSummary(0, 0, 0, 0), ProbeSummaryCalculator.calculate(emptyList()))
        assertEquals(ProbeSummary(0, 0, 0, 0), ProbeSummaryCalculator.calculate(listOf(fail, fail)))
        // avg and median 12.5 -> 13, 2 of 3 -> 67%, p95 of two is the larger.
        assertEquals(ProbeSummary(13, 13, 15, 67), ProbeSummaryCalculator.calculate(listOf(ok(15), fail, ok(10))))
        // Order does not matter: 30, 10, 20 gives a median of 20 and a p95 of 30.
        assertEquals(ProbeSummary(20, 20, 30, 100), ProbeSummaryCalculator.calculate(listOf(ok(30), ok(10), ok(20))))
        // 1..20 ms: p95 is rank ceil(19) = 19, not the largest.
        assertEquals(ProbeSummary(11, 11, 19, 100), ProbeSummaryCalculator.calculate((20L downTo 1L).map(::ok)))
    }

    @Test
    fun failuresMapToReasons() {
        // A real coroutine timeout from withTimeout, which maps like a socket timeout.
        val timeout = runCatching { runBlocking { withTimeout(1) { delay(1_000) } } }.exceptionOrNull()!!
        assertEquals(
            listOf(DNS_FAILED, TCP_TIMEOUT, TCP_TIMEOUT, TLS_ERROR, UNKNOWN),
            listOf(UnknownHostException("x"), SocketTimeoutException(), timeout, SSLHandshakeException("x"), ConnectException()).map(FailureReasonMapper::fromException),
        )
        // Only 400 to 499 and 500 to 599 map to HTTP reasons; 399 and 600 stay UNKNOWN.
        assertEquals(
            listOf(UNKNOWN, HTTP_4XX, HTTP_4XX, HTTP_5XX, HTTP_5XX, UNKNOWN),
            listOf(399, 400, 499, 500, 599, 600).map(FailureReasonMapper::fromHttpCode),
        )
    }

    @Test
    fun normalizerKeepsTheHostAndRefusesTheRest() {
        // Scheme, user info, port, path, query, fragment, outer spaces and a trailing dot are
        // dropped and letters are lowered; IPv6 loses its brackets, Cyrillic names pass unchanged
        // and a 63-letter label is allowed.
        for ((input, host) in listOf(
            " HTTPS://user:pw@Ya.RU:8443/path?q=1#top " to "ya.ru",
            "ya.ru#x" to "ya.ru", "example.com." to "example.com",
            "127.0.0.1:80" to "127.0.0.1", "localhost" to "localhost", "честныйзнак.рф" to "честныйзнак.рф",
            "a-b.c1" to "a-b.c1", "a".repeat(63) + ".ru" to "a".repeat(63) + ".ru",
            "2001:DB8::1" to "2001:db8::1", "::1" to "::1", "http://[2001:db8::1]:8080/x" to "2001:db8::1", "[::1]" to "::1",
        )) assertEquals(input, host, HostNormalizer.normalize(input))
        // Refused: blanks, inner spaces, hyphens at a label's edge, empty labels, underscores, a
        // 64-letter label, a 258-character name, a malformed IPv6 address and a bracketed name.
        for (input in listOf("", "   ", "a b", "-ya.ru", "ya-.ru", "ya..ru", "ya_ru.com", "http://", ".", "a".repeat(64) + ".ru", ("a".repeat(63) + ".").repeat(4) + "ru", "1:2:3", "[ya.ru]")) {
            assertNull(input, HostNormalizer.normalize(input))
        }
    }

    @Test
    fun catalogKeepsEachSiteOnce() {
        val categories = WhitelistCatalog.categories()
        val entries = categories.flatMap { it.entries }
        // Eight categories have entries, 74 entries in all.
        assertEquals(8, categories.count { it.entries.isNotEmpty() })
        assertEquals(74, entries.size)
        // Each entry is keyed by its domain, or by its name when it has none, and no key repeats.
        assertEquals(entries.size, entries.map { it.domain ?: it.name }.toSet().size)
        // Domains count as whole strings: a subdomain is another site.
        assertEquals(listOf("gosuslugi.ru", "dom.gosuslugi.ru"), entries.mapNotNull { it.domain }.filter { it.endsWith("gosuslugi.ru") })
    }
}
