package com.brabelio.bezsvyazi

import java.util.Locale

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
        val host = input.trim()
            .substringAfter("://")
            .substringBefore('/')
            .substringBefore('?')
            .substringBefore('#')
            .substringAfterLast('@')
            .substringBefore(':')
            .trimEnd('.')
            .lowercase(Locale.ROOT)
        return host.takeIf { it.length <= 253 && hostPattern.matches(it) }
    }
}
