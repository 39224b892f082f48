/*
 * Turns an UpdateResponse into one of four prompts: an "update available" and a "version disabled"
 * form, each as a plain message dialog and as a card inflated from a layout. The available forms
 * follow forceUpdate. They can be dismissed and show a Later button only when the update is not
 * forced. The disabled forms can never be dismissed. Every positive button goes through
 * openDownloadUrl and then calls finishAffinity when the update is mandatory and the context is an
 * Activity. The localized changelog appears only when it is non-empty.
 */
package com.brabelio.bezsvyazi

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.LayoutInflater
import android.view.View
import android.widget.TextView
import com.google.android.material.dialog.MaterialAlertDialogBuilder

object UpdateDialog {
    
    fun showUpdateAvailable(context: Context, update: UpdateResponse) {
        val changelog = update.getLocalizedChangelog(context)
        val messageBuilder = StringBuilder()
        messageBuilder.append(context.getString(R.string.new_version_format, update.latestVersion))
        messageBuilder.append("\n\n")
        // With a null or empty changelog the "what's new" part is left out, so the message is just
        // the version line followed by two newlines.
        if (!changelog.isNullOrEmpty()) {
            messageBuilder.append(context.getString(R.string.whats_new))
            messageBuilder.append("\n")
            messageBuilder.append(changelog)
        }
        val message = messageBuilder.toString()
        
        // For a forced update, setCancelable(false) stops back-press and outside-tap dismissal, so
        // the positive button is the only way out.
        val builder = MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.update_available_emoji))
            .setMessage(message)
            .setIcon(R.drawable.ic_info)
            .setCancelable(!update.forceUpdate)
            .setPositiveButton(context.getString(R.string.update_now_emoji)) { _, _ ->
                openDownloadUrl(context, update.downloadUrl, update.forceUpdate)
                // finishAffinity closes every activity in this task. When the context is not an
                // Activity it cannot be finished, so the app stays open.
                if (update.forceUpdate && context is Activity) {
                    context.finishAffinity()
                }
            }
        
        if (!update.forceUpdate) {
            // A null listener means Later only dismisses the dialog and no further action is
            // taken.
            builder.setNegativeButton(context.getString(R.string.update_later), null)
        }
        
        builder.show()
    }
    
    fun showVersionDisabled(context: Context, update: UpdateResponse) {
        val changelog = update.getLocalizedChangelog(context)
        val messageBuilder = StringBuilder()
        messageBuilder.append(context.getString(R.string.version_not_supported))
        messageBuilder.append("\n\n")
        // The latest version name fills the format argument of please_update.
        messageBuilder.append(context.getString(R.string.please_update, update.latestVersion))
        messageBuilder.append("\n\n")
        if (!changelog.isNullOrEmpty()) {
            messageBuilder.append(context.getString(R.string.whats_new))
            messageBuilder.append("\n")
            messageBuilder.append(changelog)
        }
        val message = messageBuilder.toString()
        
        MaterialAlertDialogBuilder(context)
            .setTitle(context.getString(R.string.version_disabled_emoji))
            .setMessage(message)
            .setIcon(R.drawable.ic_info)
            .setCancelable(false)
            .setPositiveButton(context.getString(R.string.download_update_emoji)) { _, _ ->
                openDownloadUrl(context, update.downloadUrl, true)
                if (context is Activity) {
                    context.finishAffinity()
                }
            }
            .show()
    }
    
    fun showUpdateAvailableCard(context: Context, update: UpdateResponse) {
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_update, null)
        
        val titleText = view.findViewById<TextView>(R.id.updateTitle)
        val versionText = view.findViewById<TextView>(R.id.updateVersion)
        val notesText = view.findViewById<TextView>(R.id.updateNotes)
        val notesCard = view.findViewById<View>(R.id.notesCard)
        val notesLabel = view.findViewById<TextView>(R.id.updateNotesLabel)
        
        titleText.text = context.getString(R.string.update_available_emoji)
        versionText.text = context.getString(R.string.version_format, update.latestVersion)
        notesLabel.text = context.getString(R.string.whats_new)
        
        val changelog = update.getLocalizedChangelog(context)
        // GONE removes the notes card from the layout, so an empty changelog leaves no blank gap.
        if (!changelog.isNullOrEmpty()) {
            notesText.text = changelog
            notesCard.visibility = View.VISIBLE
        } else {
            notesCard.visibility = View.GONE
        }
        
        val builder = MaterialAlertDialogBuilder(context)
            .setView(view)
            .setCancelable(!update.forceUpdate)
            .setPositiveButton(context.getString(R.string.update_now_emoji)) { _, _ ->
                openDownloadUrl(context, update.downloadUrl, update.forceUpdate)
                if (update.forceUpdate && context is Activity) {
                    context.finishAffinity()
                }
            }
        
        if (!update.forceUpdate) {
            builder.setNegativeButton(context.getString(R.string.update_later), null)
        }
        
        builder.show()
    }
    
    fun showVersionDisabledCard(context: Context, update: UpdateResponse) {
        // The blocked layout has its own view ids; only notesCard shares its name with
        // dialog_update.
        val view = LayoutInflater.from(context).inflate(R.layout.dialog_update_blocked, null)
        
        val titleText = view.findViewById<TextView>(R.id.blockedTitle)
        val messageText = view.findViewById<TextView>(R.id.blockedMessage)
        val versionText = view.findViewById<TextView>(R.id.blockedNewVersion)
        val notesText = view.findViewById<TextView>(R.id.blockedNotes)
        val notesCard = view.findViewById<View>(R.id.notesCard)
        val notesLabel = view.findViewById<TextView>(R.id.blockedNotesLabel)
        
        titleText.text = context.getString(R.string.version_disabled_emoji)
        messageText.text = context.getString(R.string.version_blocked_message)
        versionText.text = context.getString(R.string.update_to_version_format, update.latestVersion)
        notesLabel.text = context.getString(R.string.whats_new)
        
        val changelog = update.getLocalizedChangelog(context)
        if (!changelog.isNullOrEmpty()) {
            notesText.text = changelog
            notesCard.visibility = View.VISIBLE
        } else {
            notesCard.visibility = View.GONE
        }
        
        // This dialog can never be dismissed, and its only button leads to the download link and
        // app closure.
        MaterialAlertDialogBuilder(context)
            .setView(view)
            .setCancelable(false)
            .setPositiveButton(context.getString(R.string.download_now_emoji)) { _, _ ->
                openDownloadUrl(context, update.downloadUrl, true)
                if (context is Activity) {
                    context.finishAffinity()
                }
            }
            .show()
    }
    
    /** [closeApp]: the update can't be skipped, so the error's OK closes the app too. */
    private fun openDownloadUrl(context: Context, url: String, closeApp: Boolean) {
        try {
            // Uri.parse does not validate the URL. A malformed link, or one no app can handle,
            // fails inside startActivity and lands in the catch block.
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
            // FLAG_ACTIVITY_NEW_TASK is required when startActivity is called from a non-Activity
            // context such as an application context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
        } catch (e: Exception) {
            // The error dialog cannot be dismissed, so OK must be pressed. For mandatory updates
            // that press is what closes the app.
            MaterialAlertDialogBuilder(context)
                .setTitle(context.getString(R.string.error_title))
                .setMessage(context.getString(R.string.error_open_link) + "\n\n" + e.message)
                .setIcon(R.drawable.ic_info)
                .setPositiveButton(context.getString(R.string.ok)) { _, _ ->
                    if (closeApp && context is Activity) {
                        context.finishAffinity()
                    }
                }
                .setCancelable(false)
                .show()
        }
    }
}
