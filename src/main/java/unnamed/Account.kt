package unnamed

/** The signed-in account as the account server last described it. */
class Account(@JvmField val email: String?, @JvmField val verified: Boolean)

/**
 * Pro access: for life, or active until [expiresAt] (seconds) with or without [autoRenew], and
 * the card linked for renewal, if any. The profile shows it as its Pro status.
 */
class Entitlement(
    @JvmField val active: Boolean,
    @JvmField val lifetime: Boolean,
    @JvmField val expiresAt: Long?,
    @JvmField val autoRenew: Boolean,
    @JvmField val card: String?,
)

/** A change of email or password waiting for the six-digit code that the server mailed to [target]. */
class CodeChallenge(@JvmField val id: String, @JvmField val channel: String, @JvmField val target: String)

/** A Pro plan: its id on the billing server, its price in roubles, and whether it renews. */
class Plan(@JvmField val id: String, @JvmField val price: Int, @JvmField val recurrent: Boolean)

/** A promo code as the billing server checked it: how many days it lasts and its price for each plan id it covers. */
class Promo(@JvmField val code: String, @JvmField val days: Int, @JvmField val prices: Map<String, String>)
