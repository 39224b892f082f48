/*
 * Connects the profile screen's buttons and refresh callback to actions chosen by the index given
 * at construction. Server calls run through AccountApi inside the activity's lifecycleScope, so a
 * failure becomes a toast or a field error and the work stops when the activity goes away. An
 * email or password change takes two steps: askForCode posts the new values and gets a code
 * challenge back, showCodeDialog opens code entry, and CodeDialogShowListener posts the code and
 * stores the refreshed account.
 */
package unnamed

import android.content.DialogInterface
import android.content.Intent
import android.text.InputType
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.lifecycleScope
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.brabelio.bezsvyazi.ProfileActivity
import com.brabelio.bezsvyazi.R
import com.brabelio.bezsvyazi.SubscriptionActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * The profile's buttons, by [index]: 0 back, 1 logout, 2 delete, 3 resend, 4 Pro card, 5 change
 * password, 6 change email, 7 sign out others, 8 cabinet, 9 policy.
 */
class ProfileClickListener(private val activity: ProfileActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        // An index outside 0 to 9 does nothing.
        when (index) {
            0 -> activity.finish()
            // The server is told, but the session ends here whatever it answers.
            1 -> activity.lifecycleScope.launch {
                try {
                    // The empty JSON body makes this a POST rather than a GET.
                    AccountApi.call(activity, "auth/logout", JSONObject())
                } catch (_: IOException) {
                }
                AccountStore.signOut(activity)
            }
            // Deletion runs only from the dialog's positive button; on success the session is
            // cleared and sign-in opens, while a failure shows a toast and keeps the session.
            2 -> MaterialAlertDialogBuilder(activity)
                .setTitle(R.string.acc_delete_title)
                .setMessage(R.string.acc_delete_message)
                .setPositiveButton(R.string.acc_delete) { _, _ ->
                    AccountApi.request(activity, "account/delete") { AccountStore.signOut(activity) }
                }
                .setNegativeButton(android.R.string.cancel, null)
                .show()
            // The toast names the address the server reports in "sent_to".
            3 -> AccountApi.request(activity, "account/resend") {
                AccountApi.toast(activity, activity.getString(R.string.acc_resend_done, it.getString("sent_to")))
            }
            4 -> activity.startActivity(Intent(activity, SubscriptionActivity::class.java))
            5 -> {
                // For each helper result, first is the view placed in the dialog and second is the
                // field read when the code is requested.
                val current = activity.createPasswordField(R.string.acc_password_current)
                val new = activity.createPasswordField(R.string.acc_password_new)
                askForCode(R.string.acc_change_password, activity.wrapViews(current.first, new.first), "account/password") {
                    // The lambda reads the fields only when the send button is pressed, so it
                    // sends what the user typed, not the empty values from when the dialog was
                    // built.
                    JSONObject().put("current", current.second.text.toString()).put("new", new.second.text.toString())
                }
            }
            6 -> {
                val field = TextInputEditText(activity)
                // The email field sits inside a TextInputLayout so that the hint is shown with the
                // field.
                field.inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                val layout = TextInputLayout(activity)
                layout.hint = activity.getString(R.string.acc_new_email)
                layout.addView(field)
                askForCode(R.string.acc_change_email, activity.wrapViews(layout), "account/email") {
                    JSONObject().put("email", field.text.toString().trim())
                }
            }
            // The toast shows how many sessions the server reports in "revoked".
            7 -> AccountApi.request(activity, "auth/sessions/revoke") {
                AccountApi.toast(activity, activity.getString(R.string.acc_signed_out_others, it.getInt("revoked")))
            }
            8 -> AccountApi.open(activity, AccountApi.CABINET)
            9 -> AccountApi.open(activity, AccountApi.POLICY)
        }
    }

    /** A change dialog: its fields go to [path], and the server's code challenge opens the code dialog. */
    private fun askForCode(title: Int, content: View, path: String, body: () -> JSONObject) {
        // The dialog closes on Send before the answer arrives; a refusal shows only as a toast,
        // and the user opens the dialog again to retry.
        MaterialAlertDialogBuilder(activity)
            .setTitle(title)
            .setView(content)
            .setPositiveButton(R.string.acc_send_code) { _, _ ->
                AccountApi.request(activity, path, body()) {
                    ProfileActivity.showCodeDialog(activity,
                        CodeChallenge(it.getString("id"), it.getString("channel"), it.getString("target")))
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }
}

/** The profile's callbacks by [index]; 14 is pull-to-refresh, which reloads with the spinner. */
class IndexedCallback(private val index: Int, private val activity: ProfileActivity) : SwipeRefreshLayout.OnRefreshListener {
    override fun onRefresh() {
        // Other indexes are ignored, so this listener needs index 14 to do anything.
        if (index == 14) activity.loadProfile(true)
    }
}

/**
 * Gives the code dialog's Confirm button its work: six digits go to the server with the
 * challenge; a confirmed change refreshes the profile and closes the dialog, a refused code stays
 * in the open dialog with the server's reason.
 */
class CodeDialogShowListener(
    private val dialog: AlertDialog,
    private val codeField: TextInputEditText,
    private val layout: TextInputLayout,
    private val activity: ProfileActivity,
    private val challenge: CodeChallenge,
    private val isEmail: Boolean,
) : DialogInterface.OnShowListener {
    override fun onShow(shown: DialogInterface) {
        // The listener is set in onShow because the button exists only once the dialog is shown;
        // replacing the default click handling keeps the dialog open when the code is too short or
        // is refused.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            val code = codeField.text?.toString().orEmpty()
            // Only the length is checked here; "12345" shows the invalid-code error without any
            // call, and the server judges the digits themselves.
            if (code.length != 6) {
                layout.error = activity.getString(R.string.acc_code_invalid)
                return@setOnClickListener
            }
            activity.lifecycleScope.launch {
                try {
                    AccountStore.update(activity, AccountApi.call(activity, "account/confirm",
                        JSONObject().put("id", challenge.id).put("code", code)))
                    // The store is updated first, so bindProfile reads the changed email or
                    // status.
                    activity.bindProfile(AccountStore.getAccount(activity), AccountStore.getEntitlement(activity))
                    dialog.dismiss()
                    AccountApi.toast(activity, activity.getString(if (isEmail) R.string.acc_email_changed else R.string.acc_password_changed))
                } catch (e: IOException) {
                    // The dialog stays open with the reason under the field, so the user can type
                    // the code again.
                    layout.error = AccountApi.reason(activity, e)
                }
            }
        }
    }
}
