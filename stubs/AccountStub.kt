/*
 * Stand-in for the account and billing server of the profile, sign-in and Pro screens
 * (https://api.account.example/, the app's unnamed.AccountApi). JSON in and out; the session token
 * comes as "Authorization: Bearer T", a refusal as {"error": reason} with a 4xx status.
 * Accounts live in memory while the JVM runs: those of stubs/accounts.json at the start, and
 * every new email that signs in (its password is then the account's). Nothing is mailed: the
 * mails, with their six-digit codes, are printed to the log ("[stub] mail to ..."); the codes come
 * from a fixed seed, so a run repeated step by step gets the same codes. Promo codes are those of
 * stubs/promo.json. A payment stays unpaid: only a test's own call of markPaid pays it.
 */
package stubs

import com.sun.net.httpserver.HttpExchange
import java.io.File
import java.util.Random
import java.util.UUID
import org.json.JSONArray
import org.json.JSONObject

/**
 * Serves the account routes from in-memory maps under one lock, since handle and the three test
 * hooks are all synchronized on the object. Every path but /auth/login first looks up the bearer
 * token in sessions. Any Refusal thrown along the way becomes its status with an error body, and a
 * normal answer goes out as 200. Email and password changes store a Challenge whose code must come
 * back through /account/confirm before the account changes, and a confirmed new email moves the
 * account to its new key in accounts. A payment only records a pending Payment; markPaid later
 * sets the entitlement that the state snapshot reports.
 */
object AccountStub {
    private class Account(var email: String, var password: String, var verified: Boolean) {
        var active = false
        var lifetime = false
        var expiresAt: Long? = null
        var autoRenew = false
        var card: String? = null
    }

    private class Challenge(val account: Account, val channel: String, val value: String, val code: String)
    private class Payment(val account: Account, val plan: String, val autoRenew: Boolean, var status: String = "pending")

    private val prices = mapOf("month" to 49, "year" to 299, "lifetime" to 499)
    private val days = mapOf("month" to 30L, "year" to 365L)
    private val accounts = HashMap<String, Account>()
    private val sessions = HashMap<String, Account>()
    private val challenges = HashMap<String, Challenge>()
    private val payments = HashMap<String, Payment>()
    private val mailed = HashMap<String, String>()
    private val random = Random(1011)

    init {
        val seed = JSONArray(File(StubServer.dir, "accounts.json").readText())
        for (i in 0 until seed.length()) seed.getJSONObject(i).let {
            accounts[it.getString("email")] = Account(it.getString("email"), it.getString("password"), it.getBoolean("verified"))
        }
    }

    private class Refusal(val status: Int, message: String) : Exception(message)

    /** Every route of the server: /auth/..., /account/..., /billing/... */
    @Synchronized
    fun handle(exchange: HttpExchange) {
        val path = exchange.requestURI.path
        val body = exchange.requestBody.use { it.readBytes().decodeToString() }.ifBlank { "{}" }.let(::JSONObject)
        val answer = try {
            if (path == "/auth/login") login(body.optString("email").lowercase(), body.optString("password"))
            else route(path, body, session(exchange))
        } catch (e: Refusal) {
            return StubServer.reply(exchange, e.status, JSONObject().put("error", e.message).toString())
        }
        StubServer.reply(exchange, 200, answer.toString())
    }

    private fun session(exchange: HttpExchange): Pair<String, Account> {
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val account = sessions[token] ?: throw Refusal(401, "The session has ended: sign in again")
        return token!! to account
    }

    private fun route(path: String, body: JSONObject, session: Pair<String, Account>): JSONObject {
        val (token, account) = session
        return when (path) {
            "/auth/logout" -> JSONObject().also { sessions.remove(token) }
            "/auth/sessions/revoke" -> {
                val others = sessions.filter { it.value === account && it.key != token }.keys
                others.forEach { sessions.remove(it) }
                JSONObject().put("revoked", others.size)
            }
            "/account/me" -> state(account)
            "/account/delete" -> {
                accounts.remove(account.email)
                sessions.values.removeIf { it === account }
                JSONObject()
            }
            "/account/resend" -> {
                if (account.verified) throw Refusal(400, "The email is already confirmed")
                mail(account.email, "confirm your address with the link in this mail")
                JSONObject().put("sent_to", account.email)
            }
            "/account/email" -> {
                val email = body.optString("email").lowercase()
                checkEmail(email)
                if (email in accounts) throw Refusal(409, "This email belongs to another account")
                challenge(account, "email", email, email)
            }
            "/account/password" -> {
                if (body.optString("current") != account.password) throw Refusal(403, "The current password is wrong")
                checkPassword(body.optString("new"))
                challenge(account, "password", body.optString("new"), account.email)
            }
            "/account/confirm" -> {
                val challenge = challenges[body.optString("id")]?.takeIf { it.account === account }
                    ?: throw Refusal(404, "The code has expired: ask for a new one")
                if (challenge.code != body.optString("code")) throw Refusal(400, "Wrong code")
                challenges.remove(body.optString("id"))
                if (challenge.channel == "email") {
                    accounts.remove(account.email)
                    account.email = challenge.value
                    account.verified = true // the code reached the new address
                    accounts[account.email] = account
                } else {
                    account.password = challenge.value
                }
                state(account)
            }
            "/billing/promo" -> promo(body.optString("code"))
                ?: throw Refusal(404, "There is no promo code " + body.optString("code"))
            "/billing/payments" -> {
                val plan = body.optString("plan")
                val price = prices[plan] ?: throw Refusal(400, "There is no plan $plan")
                if (!account.verified) throw Refusal(403, "Confirm your email before paying")
                if (account.lifetime) throw Refusal(409, "Pro is already yours forever")
                val promo = body.optString("promo").takeIf { it.isNotEmpty() }?.let { promo(it) ?: throw Refusal(404, "There is no promo code $it") }
                val amount = promo?.getJSONObject("prices")?.optString(plan)?.takeIf { it.isNotEmpty() } ?: price.toString()
                val id = "pay-" + UUID.randomUUID().toString().take(8)
                payments[id] = Payment(account, plan, body.optBoolean("auto_renew") && plan in days)
                StubServer.log("payment $id: $plan for $amount RUB by ${account.email}, unpaid until a test calls markPaid")
                JSONObject().put("id", id).put("status", "pending").put("amount", amount)
                    .put("url", "https://api.account.example/pay/$id")
            }
            "/billing/auto-renew" -> {
                val enabled = body.optBoolean("enabled")
                if (enabled && account.card == null) throw Refusal(409, "Link a card first: buy with auto-renewal")
                account.autoRenew = enabled
                state(account)
            }
            "/billing/unlink" -> state(account.apply { card = null; autoRenew = false })
            else -> {
                val payment = payments[path.removePrefix("/billing/payments/")]?.takeIf { it.account === account }
                    ?: throw Refusal(404, "Not found: $path")
                state(account).put("status", payment.status)
            }
        }
    }

    private fun login(email: String, password: String): JSONObject {
        checkEmail(email)
        val account = accounts[email] ?: run {
            checkPassword(password)
            Account(email, password, false).also {
                accounts[email] = it
                mail(email, "welcome; confirm your address with the link in this mail")
            }
        }
        if (account.password != password) throw Refusal(401, "Wrong password for $email")
        val token = UUID.randomUUID().toString()
        sessions[token] = account
        return state(account).put("token", token)
    }

    private fun checkEmail(email: String) {
        if (!Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+").matches(email)) throw Refusal(400, "Enter a valid email")
    }

    private fun checkPassword(password: String) {
        if (password.length < 6) throw Refusal(400, "The password needs at least 6 characters")
    }

    private fun challenge(account: Account, channel: String, value: String, target: String): JSONObject {
        val code = "%06d".format(random.nextInt(1_000_000))
        val id = UUID.randomUUID().toString()
        challenges[id] = Challenge(account, channel, value, code)
        mail(target, "your code is $code")
        return JSONObject().put("id", id).put("channel", channel).put("target", target)
    }

    private fun mail(to: String, text: String) {
        StubServer.log("mail to $to: $text")
        mailed[to] = text
    }

    private fun promo(code: String): JSONObject? {
        val all = JSONArray(File(StubServer.dir, "promo.json").readText())
        return (0 until all.length()).map { all.getJSONObject(it) }.firstOrNull { it.getString("code").equals(code.trim(), true) }
    }

    private fun state(account: Account) = JSONObject()
        .put("account", JSONObject().put("email", account.email).put("verified", account.verified))
        .put("entitlement", JSONObject().put("active", account.active).put("lifetime", account.lifetime)
            .put("expires_at", account.expiresAt ?: JSONObject.NULL).put("auto_renew", account.autoRenew)
            .put("card", account.card ?: JSONObject.NULL))

    /** For tests: pays the payment, as its page would; a renewing one links the card. */
    @Synchronized
    fun markPaid(id: String) {
        val payment = payments.getValue(id)
        payment.status = "succeeded"
        val account = payment.account
        account.active = true
        val period = days[payment.plan]
        if (period == null) {
            account.lifetime = true
            account.expiresAt = null
            account.autoRenew = false
        } else {
            val now = System.currentTimeMillis() / 1000
            account.expiresAt = maxOf(now, account.expiresAt ?: now) + period * 86400
            if (payment.autoRenew) {
                account.autoRenew = true
                account.card = "•••• 4242"
            }
        }
    }

    /** For tests: confirms [email], as the link in its mail would. */
    @Synchronized
    fun verify(email: String) {
        accounts.getValue(email).verified = true
    }

    /** For tests: the last mail the stand-in would have sent to [email]. */
    @Synchronized
    fun lastMail(email: String): String? = mailed[email]
}
