/*
 * Robolectric tests for SubscriptionActivity: plan cards and prices, the badge animation, buying
 * when logged out, unverified or verified, payment checks on return, promo codes, renewal
 * management and price formatting. column reads one text view from each of the three plan cards
 * and checked reads their checked state, both in month, year, lifetime order. Payments go through
 * AccountStub: buying stores pending_payment in prefs and opens the payment page, and coming back
 * to the screen checks that payment and removes the key.
 */
package com.brabelio.bezsvyazi

import android.content.Intent
import android.graphics.Color
import android.text.Spanned
import android.text.style.StrikethroughSpan
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.brabelio.bezsvyazi.AccountKit.app
import com.brabelio.bezsvyazi.AccountKit.prefs
import com.brabelio.bezsvyazi.AccountKit.waitFor
import com.google.android.material.card.MaterialCardView
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import stubs.AccountStub
import unnamed.AccountApi
import unnamed.AccountStore
import unnamed.BadgeShapes
import unnamed.LinkSpan

@RunWith(RobolectricTestRunner::class)
class SubscriptionActivityTest {
    @Before
    fun start() = AccountKit.start()

    private fun screen() = Robolectric.buildActivity(SubscriptionActivity::class.java).setup()
    /**
     * This card order, month, year, lifetime, is the order of every column and checked list.
     */
    private val cards = listOf(R.id.proPlanMonth, R.id.proPlanYear, R.id.proPlanLifetime)
    private fun SubscriptionActivity.column(view: Int) = cards.map { findViewById<View>(it).findViewById<TextView>(view).text.toString() }
    private fun SubscriptionActivity.checked() = cards.map { findViewById<MaterialCardView>(it).isChecked }

    @Test
    fun plansSelectionStatusAndDocs() {
        val a = screen().get()
        assertEquals(listOf("Month", "Year", "Forever"), a.column(R.id.planTitle))
        assertEquals(listOf("49 ₽", "299 ₽", "499 ₽"), a.column(R.id.planPrice))
        // Year is selected at start, and a tap moves the single selection to month.
        assertEquals(listOf(false, true, false), a.checked())
        a.findViewById<View>(R.id.proPlanMonth).performClick()
        assertEquals(listOf(true, false, false), a.checked())
        assertEquals("Free version", a.statusView.text.toString())
        // The docs text carries two link spans, over public offer and privacy policy.
        val docs = a.findViewById<TextView>(R.id.proDocs).text as Spanned
        assertEquals(listOf("public offer", "privacy policy"),
            docs.getSpans(0, docs.length, LinkSpan::class.java).map { docs.substring(docs.getSpanStart(it), docs.getSpanEnd(it)) })
    }

    @Test
    fun badgeTakenOffScreenMidAnimationKeepsTheRequestedShapeAndColour() {
        val badge = screen().get().findViewById<ShapeBadgeView>(R.id.proBadge)
        // Starts an animated shape and colour change, then detaches the view mid-animation; the
        // fill still ends green with progress 1.
        badge.setShape(BadgeShapes.DEFAULT_SHAPE, true)
        badge.setFillColor(Color.GREEN, true)
        (badge.parent as ViewGroup).removeView(badge)
        assertEquals(listOf(Color.GREEN, 1f), listOf(badge.fillColor, badge.morphProgress))
    }

    @Test
    fun loggedOutBuysThroughSignInAndUnverifiedIsAskedToConfirm() {
        val a = screen().get()
        assertEquals(app.getString(R.string.pro_login_note), a.noteView.text.toString())
        assertEquals(View.GONE, a.promoButton.visibility)
        // Buying while logged out opens sign-in with EXTRA_RETURN set.
        a.buyButton.performClick()
        val next = shadowOf(a).nextStartedActivity
        AccountKit.assertOpened(AuthActivity::class.java, next)
        assertTrue(next.getBooleanExtra(AuthActivity.EXTRA_RETURN, false))
        AccountKit.signIn("s2@t.example")
        val b = screen().get()
        // Signed in but unconfirmed: the note asks to confirm, a secondary button shows, and the
        // buy button names the preselected year price.
        assertEquals("Confirm s2@t.example to buy Pro: the receipt is sent there.", b.noteView.text.toString())
        assertEquals(View.VISIBLE, b.secondaryButton.visibility)
        assertEquals("Buy for 299 ₽", b.buyButton.text.toString())
    }

    @Test
    fun paymentStaysUnpaidUntilPaidAndIsCheckedOnReturn() {
        AccountKit.signIn("s3@t.example", verified = true)
        val controller = screen()
        val a = controller.get()
        // Auto-renew is on, so the paid purchase ends as renewing.
        a.autoRenewCheckBox.isChecked = true
        fun buyAndReturn(pay: Boolean) {
            a.buyButton.performClick()
            // pending_payment is written in the background; its id ends the URL of the page opened
            // with ACTION_VIEW.
            waitFor { prefs.contains("pending_payment") }
            val id = prefs.getString("pending_payment", null)!!
            val page = shadowOf(a).nextStartedActivity
            assertEquals(Intent.ACTION_VIEW, page.action)
            assertTrue(page.dataString!!.endsWith(id))
            if (pay) AccountStub.markPaid(id)
            // Coming back through restart and resume shows the checking status at once; the check
            // then removes pending_payment and hides progress.
            controller.pause().stop().restart().resume()
            assertEquals("Checking the payment…", a.statusView.text.toString())
            waitFor { !prefs.contains("pending_payment") && a.progressView.visibility == View.GONE }
        }
        buyAndReturn(pay = false)
        // An unpaid return keeps the free status and shows a toast.
        assertEquals("Free version", a.statusView.text.toString())
        assertEquals("The payment was not completed", ShadowToast.getTextOfLatestToast())
        buyAndReturn(pay = true)
        assertTrue(a.statusView.text.endsWith("renews automatically"))
    }

    @Test
    fun promoSwitchesToAPlanItPricesAndIsRemoved() {
        AccountKit.signIn("s4@t.example", verified = true)
        val a = screen().get()
        fun promo(code: String) {
            a.promoButton.performClick()
            AccountKit.field.setText(code)
            AccountKit.confirm()
        }
        promo("NOPE")
        // An unknown code is reported by a toast.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals("There is no promo code NOPE", ShadowToast.getTextOfLatestToast())
        promo("MONTH20")
        // A known code opens a third dialog offering its plan, and confirming it selects month.
        waitFor { ShadowDialog.getShownDialogs().size == 3 }
        AccountKit.confirm()
        assertEquals("month", a.selectedPlan.id)
        // The month card shows the old and new price two spaces apart, with the old 49 struck
        // through.
        assertEquals(listOf("49  39 ₽", "299 ₽", "499 ₽"), a.column(R.id.planPrice))
        val price = a.findViewById<View>(R.id.proPlanMonth).findViewById<TextView>(R.id.planPrice).text as Spanned
        assertEquals(1, price.getSpans(0, 2, StrikethroughSpan::class.java).size)
        assertEquals("Buy for 39 ₽", a.buyButton.text.toString())
        assertEquals("Code MONTH20: lower prices for 7 days", a.promoNote.text.toString())
        // A second tap on the promo button removes the code and restores the prices.
        a.promoButton.performClick()
        assertNull(a.promo)
        assertEquals(listOf("49 ₽", "299 ₽", "499 ₽"), a.column(R.id.planPrice))
        assertEquals("I have a promo code", a.promoButton.text.toString())
    }

    @Test
    fun renewingEntitlementIsManagedUntilTheCardIsUnlinked() {
        AccountKit.signIn("s5@t.example", verified = true)
        // Creates a renewing month payment straight through AccountApi and marks it paid, so the
        // screen opens with an active renewing entitlement.
        AccountStub.markPaid(runBlocking {
            AccountApi.call(app, "billing/payments", JSONObject().put("plan", "month").put("auto_renew", true))
        }.getString("id"))
        val a = screen().get()
        waitFor { a.manageCard.visibility == View.VISIBLE }
        assertTrue(a.autoSwitch.isChecked && a.autoSwitch.isEnabled)
        assertEquals("Unlink card •••• 4242", a.unlinkButton.text.toString())
        // Turning auto-renew off updates the stored entitlement, but the card stays manageable
        // until it is unlinked.
        a.autoSwitch.isChecked = false
        waitFor { !AccountStore.getEntitlement(app).autoRenew && a.progressView.visibility == View.GONE }
        assertEquals(View.VISIBLE, a.manageCard.visibility)
        a.unlinkButton.performClick()
        waitFor { AccountStore.getEntitlement(app).card == null && a.progressView.visibility == View.GONE }
        assertEquals(View.GONE, a.manageCard.visibility)
        // A lifetime entitlement hides both management and purchase even with a card on record.
        AccountStore.update(app, JSONObject().put("entitlement", JSONObject().put("active", true).put("lifetime", true).put("card", "c")))
        a.updateUi()
        assertEquals(View.GONE, a.manageCard.visibility)
        assertEquals(View.GONE, a.buyBlock.visibility)
    }

    @Test
    fun formatPrice() {
        // Whole amounts lose the decimals, fractions get a comma and two digits, and non-numbers
        // pass through unchanged.
        assertEquals("150", SubscriptionActivity.formatPrice("150.0"))
        assertEquals("149,50", SubscriptionActivity.formatPrice("149.5"))
        assertEquals("soon", SubscriptionActivity.formatPrice("soon"))
    }
}
