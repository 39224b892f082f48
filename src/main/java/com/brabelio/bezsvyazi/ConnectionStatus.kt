/*
 * Overall verdict of a connection check, one of three outcomes.
 */
package com.brabelio.bezsvyazi

enum class ConnectionStatus {
    NO_JAMMING,
    JAMMING_ACTIVE,
    NO_INTERNET
}
