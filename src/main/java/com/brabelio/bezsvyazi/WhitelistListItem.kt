/*
 * Lets one flat list mix category headers and single entries as distinct row kinds.
 */
package com.brabelio.bezsvyazi

sealed class WhitelistListItem {
    data class Entry(val entry: WhitelistEntry) : WhitelistListItem()

    data class Header(val title: String) : WhitelistListItem()
}
