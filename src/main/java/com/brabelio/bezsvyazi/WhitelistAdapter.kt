/*
 * Renders the flat header/entry list in a RecyclerView with two row layouts. getItemViewType turns
 * each item into a type code, onCreateViewHolder inflates the layout for that code, and
 * onBindViewHolder casts the holder based on the same item check. Those casts are correct only
 * while the three methods agree on the mapping. submitList replaces the adapter's own copy of the
 * items and redraws every row.
 */
package com.brabelio.bezsvyazi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class WhitelistAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * This list belongs to the adapter. submitList copies the elements into it, so later changes
     * to the caller's list are not seen until submitList is called again.
     */
    private val items = mutableListOf<WhitelistListItem>()

    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_ENTRY = 1
    }

    fun submitList(newItems: List<WhitelistListItem>) {
        items.clear()
        items.addAll(newItems)
        // This is a full refresh with no diffing, so every visible row is rebound after each
        // keystroke.
        notifyDataSetChanged()
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is WhitelistListItem.Header -> TYPE_HEADER
            is WhitelistListItem.Entry -> TYPE_ENTRY
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // Any view type other than TYPE_HEADER gets the entry layout.
        return if (viewType == TYPE_HEADER) {
            HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_whitelist_header, parent, false))
        } else {
            EntryViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_whitelist_entry, parent, false))
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast is valid because the holder was created from the view type chosen for this same
        // item in getItemViewType.
        when (val item = items[position]) {
            is WhitelistListItem.Header -> (holder as HeaderViewHolder).bind(item)
            is WhitelistListItem.Entry -> (holder as EntryViewHolder).bind(item)
        }
    }

    override fun getItemCount(): Int = items.size

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(R.id.whitelistHeaderText)
        fun bind(item: WhitelistListItem.Header) {
            title.text = item.title
        }
    }

    class EntryViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val name: TextView = view.findViewById(R.id.whitelistNameText)
        private val domain: TextView = view.findViewById(R.id.whitelistDomainText)
        fun bind(item: WhitelistListItem.Entry) {
            val context = itemView.context
            name.text = item.entry.name
            val entryDomain = item.entry.domain
            if (!entryDomain.isNullOrBlank()) {
                // VISIBLE is set explicitly because a recycled holder may have had its domain
                // hidden by an earlier entry.
                domain.visibility = View.VISIBLE
                domain.text = context.getString(R.string.whitelist_domain_label, entryDomain)
            } else {
                // GONE removes the domain row from the layout, so entries with a null or blank
                // domain take up no space for it.
                domain.visibility = View.GONE
            }
        }
    }
}
