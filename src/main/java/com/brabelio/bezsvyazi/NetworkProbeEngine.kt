/*
 * Checks whether a host is reachable and how fast, by escalating from DNS resolution to TCP
 * connects on ports 443 and 80 and then to HTTPS and HTTP HEAD requests. probeHost repeats
 * probeSingleAttempt, which runs the steps in order and stops at the first one that settles the
 * outcome. Each step returns a private record of elapsed milliseconds plus an exception or status
 * code. probeSingleAttempt turns these into a CheckResult, with a ProbeMethod on success or a
 * FailureReason from FailureReasonMapper on failure. All blocking work runs on Dispatchers.IO, and
 * one OkHttpClient is shared by every call on an instance.
 */
package com.brabelio.bezsvyazi

import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Socket
import java.net.SocketTimeoutException
import java.util.concurrent.Callable
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException
import java.util.concurrent.Executors

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import okhttp3.CacheControl
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request

/**
 * A supplied client replaces only the HTTP settings; the DNS and TCP steps always use the
 * companion's fixed timeouts.
 */
class NetworkProbeEngine(
    private val httpClient: OkHttpClient = defaultHttpClient()
) {
    /**
     * Each Failure carries the number of the attempt that produced it, so the returned failure
     * reports the last attempt tried.
     */
    suspend fun probeHost(
        host: String,
        stage: Int,
        displayName: String = host,
        attempts: Int = 2
    ): CheckResult {
        // Zero or negative attempts become 1, so at least one probe always runs.
        val safeAttempts = attempts.coerceAtLeast(1)
        var lastFailure: CheckResult.Failure? = null
        // The return inside repeat leaves probeHost itself, so no attempts run after the first
        // success.
        repeat(safeAttempts) { index ->
            when (val result = probeSingleAttempt(host, stage, displayName, index + 1)) {
                is CheckResult.Success -> return result
                is CheckResult.Failure -> lastFailure = result
            }
        }
        return lastFailure ?: CheckResult.Failure(
            site = displayName,
            stage = stage,
            failureReason = FailureReason.UNKNOWN,
            debugMessage = "No probe result",
            attemptNumber = safeAttempts
        )
    }

    // Tries TCP 443, TCP 80, then HTTPS and HTTP HEAD requests, stopping at the first answer.
    suspend fun probeSingleAttempt(
        host: String,
        stage: Int,
        displayName: String = host,
        attempt: Int = 1
    ): CheckResult = withContext(Dispatchers.IO) {
        // If HostNormalizer.normalize returns null, the attempt ends as DNS_FAILED before any
        // network call.
        val normalizedHost = HostNormalizer.normalize(host)
            ?: return@withContext CheckResult.Failure(
                site = displayName,
                stage = stage,
                failureReason = FailureReason.DNS_FAILED,
                debugMessage = "Invalid host",
                attemptNumber = attempt
            )

        // The resolved address is thrown away, because the TCP and HTTP steps resolve the name
        // again. This check only makes an unresolvable name fail fast as DNS_FAILED instead of as
        // a connect error.
        val dnsResult = resolveDns(normalizedHost)
        if (dnsResult.error != null) {
            return@withContext CheckResult.Failure(
                site = displayName,
                stage = stage,
                failureReason = FailureReason.DNS_FAILED,
                debugMessage = dnsResult.error.message,
                attemptNumber = attempt
            )
        }

        // On success, pingMs is the TCP connect time alone, with no request sent.
        val tcp443 = connectTcp(normalizedHost, 443)
        if (tcp443.error == null) {
            return@withContext CheckResult.Success(
                site = displayName,
                pingMs = tcp443.responseTime,
                stage = stage,
                probeMethod = ProbeMethod.TCP_443,
                attemptNumber = attempt
            )
        }

        val tcp80 = connectTcp(normalizedHost, 80)
        if (tcp80.error == null) {
            return@withContext CheckResult.Success(
                site = displayName,
                pingMs = tcp80.responseTime,
                stage = stage,
                probeMethod = ProbeMethod.TCP_80,
                attemptNumber = attempt
            )
        }

        // A URL holds an IPv6 address in brackets.
        val urlHost = if (':' in normalizedHost) "[$normalizedHost]" else normalizedHost
        val https = requestHead("https://$urlHost")
        if (https.success) {
            return@withContext CheckResult.Success(
                site = displayName,
                pingMs = https.responseTime,
                stage = stage,
                probeMethod = ProbeMethod.HTTPS_HEAD,
                attemptNumber = attempt
            )
        }
        // A status outside 200..399, such as 403, is a real answer from the server. It ends the
        // attempt without trying plain HTTP; only exceptions fall through to the next step.
        if (https.httpCode != null) {
            return@withContext CheckResult.Failure(
                site = displayName,
                stage = stage,
                failureReason = FailureReasonMapper.fromHttpCode(https.httpCode),
                debugMessage = "HTTP ${https.httpCode}",
                attemptNumber = attempt
            )
        }

        val http = requestHead("http://$urlHost")
        if (http.success) {
            return@withContext CheckResult.Success(
                site = displayName,
                pingMs = http.responseTime,
                stage = stage,
                probeMethod = ProbeMethod.HTTP_HEAD,
                attemptNumber = attempt
            )
        }
        if (http.httpCode != null) {
            return@withContext CheckResult.Failure(
                site = displayName,
                stage = stage,
                failureReason = FailureReasonMapper.fromHttpCode(http.httpCode),
                debugMessage = "HTTP ${http.httpCode}",
                attemptNumber = attempt
            )
        }

        // Both TCP steps failed to get here, so tcp443.error is never null; the HEAD errors still
        // take precedence because they come from the last step tried.
        CheckResult.Failure(
            site = displayName,
            stage = stage,
            failureReason = when {
                https.error != null -> FailureReasonMapper.fromException(https.error)
                http.error != null -> FailureReasonMapper.fromException(http.error)
                else -> FailureReasonMapper.fromException(tcp443.error)
            },
            debugMessage = https.error?.message ?: http.error?.message ?: tcp443.error.message ?: tcp80.error.message,
            attemptNumber = attempt
        )
    }

    /**
     * Any exception, whether an unresolvable name, a refused connection or a timeout, becomes
     * false. No timing is recorded.
     */
    suspend fun quickTcpCheck(host: String, port: Int, timeoutMs: Int): Boolean = withContext(Dispatchers.IO) {
        try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), timeoutMs)
                socket.isConnected
            }
        } catch (_: Exception) {
            false
        }
    }

    // Lookup runs on its own thread so it can be abandoned after the timeout.
    private fun resolveDns(host: String): ProbeStepResult {
        val start = System.nanoTime()
        // A fresh executor is made for each lookup, and the finally block shuts it down whether
        // the lookup succeeded, failed or timed out.
        val executor = Executors.newSingleThreadExecutor()
        return try {
            val future = executor.submit(Callable<InetAddress> { InetAddress.getByName(host) })
            // A lookup failure arrives wrapped in an ExecutionException. The error kept is that
            // wrapper, and its message contains the cause.
            future.get(DNS_TIMEOUT_MS, TimeUnit.MILLISECONDS)
            ProbeStepResult(elapsedMs(start))
        } catch (_: TimeoutException) {
            // A timeout is replaced by a SocketTimeoutException, so it reaches callers with the
            // same type as a TCP timeout.
            ProbeStepResult(elapsedMs(start), error = SocketTimeoutException("DNS timeout"))
        } catch (e: Exception) {
            ProbeStepResult(elapsedMs(start), error = e)
        } finally {
            executor.shutdownNow()
        }
    }

    private fun connectTcp(host: String, port: Int): ProbeStepResult {
        val start = System.nanoTime()
        return try {
            Socket().use { socket ->
                socket.connect(InetSocketAddress(host, port), TCP_TIMEOUT_MS)
                // error() throws an IllegalStateException, which the catch below records like any
                // connect failure.
                if (!socket.isConnected) error("TCP socket not connected")
            }
            ProbeStepResult(elapsedMs(start))
        } catch (e: Exception) {
            ProbeStepResult(elapsedMs(start), e)
        }
    }

    private fun requestHead(url: String): HttpProbeResult {
        val request = Request.Builder()
            .url(url)
            .head()
            .header("User-Agent", USER_AGENT)
            .cacheControl(CacheControl.FORCE_NETWORK)
            .build()
        val start = System.nanoTime()
        return try {
            // use closes the response, so its connection can return to the pool. Only the status
            // code is read.
            val code = httpClient.newCall(request).execute().use { response -> response.code }
            val duration = elapsedMs(start)
            HttpProbeResult(
                success = code in 200..399,
                responseTime = duration,
                httpCode = code
            )
        } catch (e: Exception) {
            // With no httpCode set, probeSingleAttempt falls through to the next step instead of
            // reporting an HTTP failure.
            HttpProbeResult(false, elapsedMs(start), error = e)
        }
    }

    private fun elapsedMs(startNanos: Long): Long {
        // Integer division truncates, so 400 µs would give 0 ms. The floor of 1 makes any measured
        // step report at least 1 ms, and 1,500,000 ns gives 1.
        return ((System.nanoTime() - startNanos) / 1_000_000).coerceAtLeast(1L)
    }

    private data class ProbeStepResult(
        val responseTime: Long,
        val error: Exception? = null
    )

    private data class HttpProbeResult(
        val success: Boolean,
        val responseTime: Long,
        val httpCode: Int? = null,
        val error: Exception? = null
    )

    companion object {
        /**
         * The worst case for one attempt is about 7.2 s: 1.2 s for DNS, 1.2 s for each TCP port,
         * and 1.8 s for each HEAD request, the last two bounded by the client's callTimeout.
         * probeHost's default of two attempts doubles this.
         */
        private const val DNS_TIMEOUT_MS = 1_200L
        private const val TCP_TIMEOUT_MS = 1_200
        private const val USER_AGENT = "SpeedTester/1.2"

        private fun defaultHttpClient(): OkHttpClient {
            return OkHttpClient.Builder()
                .connectTimeout(1_200L, TimeUnit.MILLISECONDS)
                .readTimeout(1_800L, TimeUnit.MILLISECONDS)
                .writeTimeout(1_800L, TimeUnit.MILLISECONDS)
                .callTimeout(1_800L, TimeUnit.MILLISECONDS)
                .retryOnConnectionFailure(false)
                .connectionPool(ConnectionPool(8, 30, TimeUnit.SECONDS))
                .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
                .followRedirects(true)
                .followSslRedirects(true)
                .build()
        }
    }
}
