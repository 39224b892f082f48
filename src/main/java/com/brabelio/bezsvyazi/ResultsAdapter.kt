/*
 * Shows a RecyclerView list that mixes header rows and check-result rows. getItemViewType maps
 * each ListItem kind to a view type, onCreateViewHolder inflates the matching layout and holder,
 * and onBindViewHolder casts the holder back using the same kind, so these three must stay in
 * step. Success rows show the probe method, ping and attempt number, while failure rows show a
 * localized reason. ResultDiffCallback decides row identity and content changes when a new list is
 * submitted.
 */
package com.brabelio.bezsvyazi

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView

class ResultsAdapter : ListAdapter<ListItem, RecyclerView.ViewHolder>(ResultDiffCallback()) {

    companion object {
        /**
         * Used only by getItemViewType and onCreateViewHolder; a new ListItem kind needs a new
         * constant and a branch in both.
         */
        private const val VIEW_TYPE_HEADER = 0
        private const val VIEW_TYPE_RESULT = 1
    }

    override fun getItemViewType(position: Int): Int {
        // The when has no else branch, so adding a ListItem subtype requires adding a branch here.
        return when (getItem(position)) {
            is ListItem.Header -> VIEW_TYPE_HEADER
            is ListItem.ResultItem -> VIEW_TYPE_RESULT
        }
    }

    /**
     * Any view type other than the two constants throws.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return when (viewType) {
            VIEW_TYPE_HEADER -> {
                // attachToRoot is false because RecyclerView attaches the row view itself.
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_header, parent, false)
                HeaderViewHolder(view)
            }
            VIEW_TYPE_RESULT -> {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.item_check_result, parent, false)
                ResultViewHolder(view)
            }
            else -> throw IllegalArgumentException("Unknown view type: $viewType")
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = getItem(position)

        when (item) {
            is ListItem.Header -> {
                // The cast relies on getItemViewType having chosen the header layout for this same
                // position.
                val headerHolder = holder as HeaderViewHolder
                headerHolder.headerTitle.text = item.title
            }
            is ListItem.ResultItem -> {
                val resultHolder = holder as ResultViewHolder
                // The row's context is used for every string and color lookup below.
                val context = holder.itemView.context

                when (val result = item.result) {
                    is CheckResult.Success -> {
                        // The success format string receives the method label, pingMs and attempt
                        // number in that order.
                        val methodLabel = probeMethodLabel(context, result.probeMethod)
                        resultHolder.hostName.text = result.site
                        // Icon, text and color are set in both branches because holders are
                        // recycled and would otherwise keep a previous row's state.
                        resultHolder.statusIcon.setImageResource(R.drawable.success)
                        resultHolder.statusText.text =
                            context.getString(R.string.result_status_success, methodLabel, result.pingMs, result.attemptNumber)
                        resultHolder.statusText.setTextColor(
                            context.getColor(R.color.success_color)
                        )
                    }
                    is CheckResult.Failure -> {
                        val reasonLabel = failureReasonLabel(context, result.failureReason)
                        resultHolder.hostName.text = result.site
                        resultHolder.statusIcon.setImageResource(R.drawable.fail)
                        // The failure format string takes only the reason label; ping and attempt
                        // are not shown for failures.
                        resultHolder.statusText.text = context.getString(R.string.result_status_failure, reasonLabel)
                        resultHolder.statusText.setTextColor(
                            context.getColor(R.color.error_color)
                        )
                    }
                }
            }
        }
    }

    /**
     * Gives each ProbeMethod its own localized label; the when has no else, so a new method needs
     * a string here.
     */
    private fun probeMethodLabel(context: Context, method: ProbeMethod): String {
        return when (method) {
            ProbeMethod.DNS -> context.getString(R.string.probe_method_dns)
            ProbeMethod.TCP_443 -> context.getString(R.string.probe_method_tcp_443)
            ProbeMethod.TCP_80 -> context.getString(R.string.probe_method_tcp_80)
            ProbeMethod.HTTPS_HEAD -> context.getString(R.string.probe_method_https_head)
            ProbeMethod.HTTP_HEAD -> context.getString(R.string.probe_method_http_head)
        }
    }

    /**
     * Gives each FailureReason, including UNKNOWN, its own localized label.
     */
    private fun failureReasonLabel(context: Context, reason: FailureReason): String {
        return when (reason) {
            FailureReason.DNS_FAILED -> context.getString(R.string.failure_reason_dns_failed)
            FailureReason.TCP_TIMEOUT -> context.getString(R.string.failure_reason_tcp_timeout)
            FailureReason.TLS_ERROR -> context.getString(R.string.failure_reason_tls_error)
            FailureReason.HTTP_4XX -> context.getString(R.string.failure_reason_http_4xx)
            FailureReason.HTTP_5XX -> context.getString(R.string.failure_reason_http_5xx)
            FailureReason.UNKNOWN -> context.getString(R.string.failure_reason_unknown)
        }
    }

    /**
     * Views are looked up once when the holder is created and reused on every rebind.
     */
    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val headerTitle: TextView = view.findViewById(R.id.headerTitle)
    }

    class ResultViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val statusIcon: ImageView = view.findViewById(R.id.statusIcon)
        val hostName: TextView = view.findViewById(R.id.hostName)
        val statusText: TextView = view.findViewById(R.id.statusText)
    }

    /**
     * Lets ListAdapter compute row moves, inserts and updates between the old and new lists.
     */
    private class ResultDiffCallback : DiffUtil.ItemCallback<ListItem>() {
        override fun areItemsTheSame(oldItem: ListItem, newItem: ListItem): Boolean {
            return when {
                // Headers count as the same row when their titles match.
                oldItem is ListItem.Header && newItem is ListItem.Header ->
                    oldItem.title == newItem.title
                // Results count as the same row when site, stage and attempt match, so a changed
                // ping for that key updates the row instead of removing and inserting it.
                oldItem is ListItem.ResultItem && newItem is ListItem.ResultItem ->
                    hostIdentity(oldItem.result) == hostIdentity(newItem.result)
                else -> false
            }
        }

        /**
         * Any difference that makes ListItem's equals return false causes the row to be rebound.
         */
        override fun areContentsTheSame(oldItem: ListItem, newItem: ListItem): Boolean {
            return oldItem == newItem
        }

        /**
         * Success and Failure build the key the same way, so a result that changes between success
         * and failure for the same site, stage and attempt stays the same row.
         */
        private fun hostIdentity(result: CheckResult): String {
            return when (result) {
                is CheckResult.Success -> "${result.site}:${result.stage}:${result.attemptNumber}"
                is CheckResult.Failure -> "${result.site}:${result.stage}:${result.attemptNumber}"
            }
        }
    }
}
