package com.brabelio.bezsvyazi

/**
 * A row of the results list: a stage header or one host's result.
 */
sealed class ListItem {
    data class Header(val title: String) : ListItem()

    data class ResultItem(val result: CheckResult) : ListItem()
}
