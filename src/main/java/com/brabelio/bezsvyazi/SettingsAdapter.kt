/*
 * Shows a fixed list of settings rows in a RecyclerView as section headers, tappable preference
 * cards and toggle cards. getItemViewType maps each SettingsItem subtype to an int,
 * onCreateViewHolder inflates the matching layout for that int, and onBindViewHolder casts the
 * holder back by the item's subtype. These mappings must stay in step, or the cast fails at bind
 * time. Each item's callback runs from a click or checked-change listener that is attached during
 * binding. The adapter keeps the list it was given and has no method to change it.
 */
package com.brabelio.bezsvyazi

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.card.MaterialCardView
import com.google.android.material.materialswitch.MaterialSwitch

class SettingsAdapter(private val items: List<SettingsItem>) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * These values are only internal view-type keys, so they just need to be distinct.
     */
    companion object {
        private const val TYPE_HEADER = 0
        private const val TYPE_PREFERENCE = 1
        private const val TYPE_SWITCH = 2
    }

    override fun getItemViewType(position: Int): Int {
        return when (items[position]) {
            is SettingsItem.Header -> TYPE_HEADER
            is SettingsItem.Preference -> TYPE_PREFERENCE
            is SettingsItem.Switch -> TYPE_SWITCH
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        // The else branch covers TYPE_PREFERENCE and also any other value.
        return when (viewType) {
            TYPE_HEADER -> {
                HeaderViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_settings_header, parent, false))
            }
            TYPE_SWITCH -> {
                SwitchViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_settings_switch, parent, false))
            }
            else -> {
                PreferenceViewHolder(LayoutInflater.from(parent.context).inflate(R.layout.item_settings_preference, parent, false))
            }
        }
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        // The cast holds because getItemViewType picked this holder's layout from the same item at
        // this position.
        when (val item = items[position]) {
            is SettingsItem.Header -> (holder as HeaderViewHolder).bind(item)
            is SettingsItem.Preference -> (holder as PreferenceViewHolder).bind(item)
            is SettingsItem.Switch -> (holder as SwitchViewHolder).bind(item)
        }
    }

    override fun getItemCount() = items.size

    class HeaderViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val headerText: TextView = view.findViewById(R.id.headerText)
        fun bind(item: SettingsItem.Header) {
            headerText.text = item.title
        }
    }

    class PreferenceViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val card: MaterialCardView = view.findViewById(R.id.preferenceCard)
        private val icon: ImageView = view.findViewById(R.id.preferenceIcon)
        private val title: TextView = view.findViewById(R.id.preferenceTitle)
        private val summary: TextView = view.findViewById(R.id.preferenceSummary)

        fun bind(item: SettingsItem.Preference) {
            icon.setImageResource(item.iconRes)
            title.text = item.title
            summary.text = item.subtitle
            
            // Holders are reused across items, so both branches set the flags to undo what an
            // earlier item left on this card.
            if (item.onClick != null) {
                card.isClickable = true
                card.isFocusable = true
                // The smart cast to a non-null lambda works here because onClick is a val.
                card.setOnClickListener { item.onClick.invoke() }
            } else {
                card.isClickable = false
                card.isFocusable = false
            }
        }
    }

    class SwitchViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val icon: ImageView = view.findViewById(R.id.preferenceIcon)
        private val title: TextView = view.findViewById(R.id.preferenceTitle)
        private val summary: TextView = view.findViewById(R.id.preferenceSummary)
        private val switchMaterial: MaterialSwitch = view.findViewById(R.id.preferenceSwitch)
        /**
         * The whole card acts as a second tap target for the switch.
         */
        private val card: MaterialCardView = view.findViewById(R.id.preferenceCard)

        fun bind(item: SettingsItem.Switch) {
            icon.setImageResource(item.iconRes)
            title.text = item.title
            summary.text = item.subtitle
            // Detach the listener so restoring the bound state does not fire the callback
            switchMaterial.setOnCheckedChangeListener(null)
            switchMaterial.isChecked = item.isChecked
            switchMaterial.setOnCheckedChangeListener { _, isChecked -> item.onToggle(isChecked) }
            
            // Toggling the switch fires the listener set above, so tapping anywhere on the card
            // also calls onToggle.
            card.setOnClickListener { switchMaterial.isChecked = !switchMaterial.isChecked }
        }
    }
}
