/*
 * A site name with an optional domain; when the domain is null, deduplication falls back to the
 * normalized name.
 */
package com.brabelio.bezsvyazi

data class WhitelistEntry(
    val name: String,
    val domain: String? = null,
)
