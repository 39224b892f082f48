package com.brabelio.bezsvyazi

import java.util.Locale
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * Turns what a user types (a URL, a host with a port or path) into a bare host name or address.
 */
object HostNormalizer {
    private val label = "[\\p{L}\\p{N}](?:[\\p{L}\\p{N}-]{0,61}[\\p{L}\\p{N}])?"
    private val hostPattern = Regex("^$label(?:\\.$label)*$")

    /**
     * Returns null for input that holds no usable host, such as a blank string or "a b".
     */
    fun normalize(input: String): String? {
        val authority = input.trim()
            .substringAfter("://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('@')
        // An IPv6 address stays whole: bare, or in brackets as in a URL (then without its port).
        if (authority.startsWith('[') || authority.count { it == ':' } > 1) {
            return "http://[${authority.removePrefix("[").substringBefore(']')}]".toHttpUrlOrNull()?.host
        }
        val host = authority
            .substringBefore(':')
            .trimEnd('.')
            .lowercase(Locale.ROOT)
        return host.takeIf { it.length <= 253 && hostPattern.matches(it) }
    }
}
