package unnamed

import com.brabelio.bezsvyazi.ProfileActivity
import com.brabelio.bezsvyazi.R
import com.brabelio.bezsvyazi.SubscriptionActivity
import java.io.IOException
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlinx.coroutines.CoroutineScope

/** A coroutine body that Java screens hand to BuildersKt.launch: it runs [run]. */
abstract class LaunchTask : Function2<CoroutineScope, Continuation<Unit>, Any?> {
    abstract suspend fun run()

    override fun invoke(scope: CoroutineScope, completion: Continuation<Unit>): Any? =
        this::run.startCoroutineUninterceptedOrReturn(completion)
}

/**
 * Reloads the account and its Pro status into the store and the profile. A session that the
 * server no longer knows ends here; any other failure keeps the cached data and shows why.
 */
class ProfileTask(private val activity: ProfileActivity) : LaunchTask() {
    override suspend fun run() {
        try {
            AccountStore.update(activity, AccountApi.call(activity, "account/me"))
            activity.bindProfile(AccountStore.getAccount(activity), AccountStore.getEntitlement(activity))
        } catch (e: IOException) {
            if (e is AccountApi.Refused && e.status == 401) AccountStore.signOut(activity)
            else AccountApi.toast(activity, AccountApi.reason(activity, e))
        } finally {
            activity.refresh.isRefreshing = false
        }
    }
}

/** Refreshes the account and entitlement for the subscription screen, which then redraws. */
class SubscriptionTask(private val activity: SubscriptionActivity) : LaunchTask() {
    override suspend fun run() {
        try {
            AccountStore.update(activity, AccountApi.call(activity, "account/me"))
        } catch (e: IOException) {
            if (e is AccountApi.Refused && e.status == 401) AccountStore.clear(activity)
            else AccountApi.toast(activity, AccountApi.reason(activity, e))
        }
        activity.updateUi()
    }
}

/**
 * Asks the billing server whether the payment made on its page went through. Once the server has
 * answered, the payment is no longer pending; when it can't be reached, the next return asks again.
 */
class PaymentCheckTask(private val activity: SubscriptionActivity, private val paymentId: String) : LaunchTask() {
    override suspend fun run() {
        try {
            val answer = AccountApi.call(activity, "billing/payments/$paymentId")
            AccountStore.update(activity, answer)
            AccountStore.setPendingPayment(activity, null)
            AccountApi.toast(activity, activity.getString(
                if (answer.optString("status") == "succeeded") R.string.pro_payment_done else R.string.pro_payment_not_paid))
        } catch (e: IOException) {
            if (e is AccountApi.Refused) AccountStore.setPendingPayment(activity, null)
            AccountApi.toast(activity, AccountApi.reason(activity, e))
        }
        activity.setLoading(false)
        activity.updateUi()
    }
}
