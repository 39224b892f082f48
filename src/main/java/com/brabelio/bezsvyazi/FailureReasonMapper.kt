/*
 * Turns either a thrown exception or an HTTP status code into a FailureReason, with UNKNOWN for
 * anything unmatched.
 */
package com.brabelio.bezsvyazi

import java.net.SocketTimeoutException
import java.net.UnknownHostException
import javax.net.ssl.SSLException
import kotlinx.coroutines.TimeoutCancellationException

object FailureReasonMapper {

    fun fromException(throwable: Throwable): FailureReason {
        // A coroutine timeout is counted as TCP_TIMEOUT no matter which stage was running when it
        // fired.
        return when (throwable) {
            is UnknownHostException -> FailureReason.DNS_FAILED
            is SocketTimeoutException, is TimeoutCancellationException -> FailureReason.TCP_TIMEOUT
            is SSLException -> FailureReason.TLS_ERROR
            else -> FailureReason.UNKNOWN
        }
    }

    /**
     * For example, 404 gives HTTP_4XX, 503 gives HTTP_5XX, and 200 or 302 gives UNKNOWN.
     */
    fun fromHttpCode(httpCode: Int): FailureReason = when (httpCode) {
        in 400..499 -> FailureReason.HTTP_4XX
        in 500..599 -> FailureReason.HTTP_5XX
        else -> FailureReason.UNKNOWN
    }
}
