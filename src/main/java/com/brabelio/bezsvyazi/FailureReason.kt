/*
 * Categories explaining why a single probe failed.
 */
package com.brabelio.bezsvyazi

enum class FailureReason {
    DNS_FAILED,
    TCP_TIMEOUT,
    TLS_ERROR,
    HTTP_4XX,
    HTTP_5XX,
    UNKNOWN
}
