/*
 * Lists the kinds of network check a probe can perform.
 */
package com.brabelio.bezsvyazi

enum class ProbeMethod {
    DNS,
    TCP_443,
    TCP_80,
    HTTPS_HEAD,
    HTTP_HEAD,
}
