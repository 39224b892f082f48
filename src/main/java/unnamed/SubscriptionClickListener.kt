package unnamed

import android.content.Context
import android.content.Intent
import android.text.style.ClickableSpan
import android.view.View
import android.widget.CompoundButton
import android.widget.FrameLayout
import com.brabelio.bezsvyazi.AuthActivity
import com.brabelio.bezsvyazi.R
import com.brabelio.bezsvyazi.SubscriptionActivity
import com.google.android.material.dialog.MaterialAlertDialogBuilder
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import org.json.JSONObject

/** The subscription screen's buttons, by [index]: 1 promo code, 2 buy, 3 cabinet, 4 unlink card, 5 resend. */
class SubscriptionClickListener(private val activity: SubscriptionActivity, private val index: Int) : View.OnClickListener {
    override fun onClick(v: View) {
        when (index) {
            1 -> if (activity.promo != null) {
                activity.promo = null
                activity.updateUi()
            } else {
                askPromo()
            }
            2 -> buy()
            3 -> AccountApi.open(activity, AccountApi.CABINET)
            4 -> call("billing/unlink", JSONObject()) { AccountStore.update(activity, it) }
            5 -> call("account/resend", JSONObject()) {
                AccountApi.toast(activity, activity.getString(R.string.acc_resend_done, it.getString("sent_to")))
            }
        }
    }

    /** While a call runs the screen shows its progress; afterwards it redraws from the store. */
    private fun call(path: String, body: JSONObject, done: (JSONObject) -> Unit) {
        activity.setLoading(true)
        AccountApi.request(activity, path, body, after = {
            activity.setLoading(false)
            activity.updateUi()
        }, done = done)
    }

    private fun askPromo() {
        val field = TextInputEditText(activity)
        val layout = TextInputLayout(activity)
        layout.hint = activity.getString(R.string.promo_hint)
        layout.addView(field)
        val pad = (24 * activity.resources.displayMetrics.density).toInt()
        val frame = FrameLayout(activity)
        frame.setPadding(pad, pad / 2, pad, 0)
        frame.addView(layout)
        MaterialAlertDialogBuilder(activity)
            .setTitle(R.string.promo_title)
            .setView(frame)
            .setPositiveButton(R.string.promo_check) { _, _ ->
                call("billing/promo", JSONObject().put("code", field.text.toString().trim())) {
                    val prices = it.getJSONObject("prices")
                    SubscriptionActivity.showPromoDialog(activity, Promo(it.getString("code"), it.getInt("days"),
                        prices.keys().asSequence().associateWith { plan -> prices.getString(plan) }))
                }
            }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    /**
     * Signs in first when there is no session. Otherwise the billing server makes a payment for
     * the selected plan (with the promo when it prices that plan), and its page opens; the payment
     * waits as pending_payment for the check on return.
     */
    private fun buy() {
        if (!AccountStore.isLoggedIn(activity)) {
            activity.startActivity(Intent(activity, AuthActivity::class.java).putExtra(AuthActivity.EXTRA_RETURN, true))
            return
        }
        val plan = activity.selectedPlan
        val autoRenew = activity.autoRenewCheckBox.visibility == View.VISIBLE && activity.autoRenewCheckBox.isChecked
        val body = JSONObject().put("plan", plan.id).put("auto_renew", autoRenew)
        activity.promo?.takeIf { plan.id in it.prices }?.let { body.put("promo", it.code) }
        call("billing/payments", body) {
            AccountStore.setPendingPayment(activity, it.getString("id"))
            AccountApi.open(activity, it.getString("url"))
        }
    }
}

/** The switches of the subscription screen by [index]; 2 is auto-renewal, which the server turns on or off. */
class SwitchListener(private val index: Int, private val activity: SubscriptionActivity) : CompoundButton.OnCheckedChangeListener {
    override fun onCheckedChanged(button: CompoundButton, checked: Boolean) {
        // updateUi setting the stored state is no user's toggle.
        if (index != 2 || activity.isUpdatingAutoRenew) return
        activity.setLoading(true)
        AccountApi.request(activity, "billing/auto-renew", JSONObject().put("enabled", checked), after = {
            activity.setLoading(false)
            activity.updateUi()
        }) { AccountStore.update(activity, it) }
    }
}

/** A link in a text that opens [url] outside the app. */
class LinkSpan(private val context: Context, private val url: String) : ClickableSpan() {
    override fun onClick(widget: View) = AccountApi.open(context, url)
}
