/*
 * A titled group of entries; categories() copies it with the entries filtered and the title kept.
 */
package com.brabelio.bezsvyazi

data class WhitelistCategory(
    val title: String,
    val entries: List<WhitelistEntry>,
)
