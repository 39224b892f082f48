package unnamed

import android.app.Activity
import android.content.Context
import android.content.Intent
import com.brabelio.bezsvyazi.AuthActivity
import org.json.JSONObject

/**
 * The stored session, in the "account" preferences: the account server's token, the cached
 * account and its Pro entitlement, and the payment that waits for its check ("pending_payment").
 */
object AccountStore {
    private fun prefs(context: Context) =
        context.applicationContext.getSharedPreferences("account", Context.MODE_PRIVATE)

    @JvmStatic
    fun isLoggedIn(context: Context) = token(context) != null

    fun token(context: Context): String? = prefs(context).getString("token", null)

    @JvmStatic
    fun getAccount(context: Context): Account? = prefs(context).let { p ->
        p.getString("email", null)?.let { Account(it, p.getBoolean("verified", false)) }
    }

    /** Never null: without a stored entitlement the account is on the free version. */
    @JvmStatic
    fun getEntitlement(context: Context): Entitlement = prefs(context).let { p ->
        Entitlement(
            p.getBoolean("pro_active", false), p.getBoolean("pro_lifetime", false),
            if (p.contains("pro_expires_at")) p.getLong("pro_expires_at", 0) else null,
            p.getBoolean("pro_auto_renew", false), p.getString("pro_card", null),
        )
    }

    /** Keeps what a server answer carries: a new token, the account, the entitlement. */
    fun update(context: Context, answer: JSONObject) {
        val edit = prefs(context).edit()
        if (answer.has("token")) edit.putString("token", answer.getString("token"))
        answer.optJSONObject("account")?.let {
            edit.putString("email", it.getString("email")).putBoolean("verified", it.optBoolean("verified"))
        }
        answer.optJSONObject("entitlement")?.let {
            edit.putBoolean("pro_active", it.optBoolean("active")).putBoolean("pro_lifetime", it.optBoolean("lifetime"))
                .putBoolean("pro_auto_renew", it.optBoolean("auto_renew"))
            if (it.isNull("expires_at")) edit.remove("pro_expires_at") else edit.putLong("pro_expires_at", it.getLong("expires_at"))
            if (it.isNull("card")) edit.remove("pro_card") else edit.putString("pro_card", it.getString("card"))
        }
        edit.apply()
    }

    fun setPendingPayment(context: Context, id: String?) {
        prefs(context).edit().apply { if (id == null) remove("pending_payment") else putString("pending_payment", id) }.apply()
    }

    /** Forgets the session here: token, account, entitlement and pending payment. */
    fun clear(context: Context) = prefs(context).edit().clear().apply()

    /** Forgets the session and sends the user from [activity] to the sign-in screen. */
    fun signOut(activity: Activity) {
        clear(activity)
        activity.startActivity(Intent(activity, AuthActivity::class.java))
        activity.finish()
    }
}
