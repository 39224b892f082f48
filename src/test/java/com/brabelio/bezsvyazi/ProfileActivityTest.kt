/*
 * Robolectric tests drive ProfileActivity through sign-in, the cached and reloaded account, the
 * Pro status text, an email change and logout, against stub servers. Each test builds the
 * activity, acts on its views or on stub state such as AccountStub.verify, then polls with waitFor
 * until the background work reaches the screen, and checks both the views and AccountStore. Every
 * test runs after AccountKit.start and sets up the account it needs itself.
 */
package com.brabelio.bezsvyazi

import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.brabelio.bezsvyazi.AccountKit.app
import com.brabelio.bezsvyazi.AccountKit.waitFor
import com.google.android.material.textfield.TextInputLayout
import java.text.DateFormat
import java.util.Date
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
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
import stubs.StubServer
import unnamed.Account
import unnamed.AccountStore
import unnamed.Entitlement

@RunWith(RobolectricTestRunner::class)
class ProfileActivityTest {
    @Before
    fun start() = AccountKit.start()

    /**
     * setup runs create, start and resume at once; the cache test builds the activity step by step
     * instead, so it can read the views before resume.
     */
    private fun profile() = Robolectric.buildActivity(ProfileActivity::class.java).setup()
    private fun ProfileActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun loggedOutProfileSendsToSignInWhichShowsRefusalAndReturns() {
        val profile = profile().get()
        // With no stored account the profile finishes at once, and its next started intent is the
        // sign-in screen, which the next line builds from that very intent.
        assertTrue(profile.isFinishing)
        val auth = Robolectric.buildActivity(AuthActivity::class.java, shadowOf(profile).nextStartedActivity).setup().get()
        fun signIn(email: String, password: String) {
            auth.findViewById<EditText>(R.id.authEmail).setText(email)
            auth.findViewById<EditText>(R.id.authPassword).setText(password)
            auth.findViewById<View>(R.id.authSignIn).performClick()
        }
        // A wrong password comes first: the error view shows the server's message and the store
        // stays logged out.
        signIn("pro@mail.example", "wrong12")
        val error = auth.findViewById<TextView>(R.id.authError)
        waitFor { error.visibility == View.VISIBLE }
        assertEquals("Wrong password for pro@mail.example", error.text.toString())
        assertFalse(AccountStore.isLoggedIn(app))
        // The right credentials finish sign-in, reopen the profile and store the signed-in email.
        signIn("p1@t.example", "secret1")
        waitFor { auth.isFinishing }
        AccountKit.assertOpened(ProfileActivity::class.java, shadowOf(auth).nextStartedActivity)
        assertEquals("p1@t.example", AccountStore.getAccount(app)!!.email)
    }

    @Test
    fun cachedAccountShowsAtOnceThenReloadsOnResumeAndRefresh() {
        AccountKit.signIn("p2@t.example")
        // Overwrites the cached account with an older email, so the first draw before any reload
        // can be told apart from the server's answer.
        AccountStore.update(app, JSONObject().put("account", JSONObject().put("email", "old@t.example")))
        val controller = Robolectric.buildActivity(ProfileActivity::class.java).create()
        val a = controller.get()
        assertEquals("old@t.example", a.text(R.id.profileEmail))
        assertEquals("O", a.text(R.id.profileAvatar))
        // Only resume starts the reload; the stub answers with the signed-in email, which is not
        // yet confirmed, so resend is shown.
        controller.start().resume()
        waitFor { a.text(R.id.profileEmail) == "p2@t.example" }
        assertEquals("Email not confirmed", a.text(R.id.profileVerified))
        assertEquals(View.VISIBLE, a.resend.visibility)
        // Confirms the address on the stub; the next pause and resume load again, show it as
        // confirmed and hide resend.
        AccountStub.verify("p2@t.example")
        controller.pause().resume()
        waitFor { a.text(R.id.profileVerified) == "Email confirmed" }
        assertEquals(View.GONE, a.resend.visibility)
        // A forced reload shows the pull-to-refresh spinner until the answer arrives.
        a.loadProfile(true)
        assertTrue(a.refresh.isRefreshing)
        waitFor { !a.refresh.isRefreshing }
    }

    @Test
    fun proStatusTextByEntitlement() {
        AccountKit.signIn("p3@t.example")
        val a = profile().get()
        fun status(active: Boolean, lifetime: Boolean, expiresAt: Long?, renew: Boolean): String {
            a.bindProfile(Account("p3@t.example", true), Entitlement(active, lifetime, expiresAt, renew, null))
            return a.proStatus.text.toString()
        }
        // The expiry 90_000 has to match Date(90_000_000 ms), so the screen reads expiresAt in
        // seconds.
        val date = DateFormat.getDateInstance(DateFormat.MEDIUM).format(Date(90_000_000L))
        // Lifetime wins over any date, and a timed plan adds the renewal clause only when renew is
        // set.
        assertEquals("Pro forever", status(true, true, 90_000, true))
        assertEquals("Pro until $date, renews automatically", status(true, false, 90_000, true))
        assertEquals("Pro until $date", status(true, false, 90_000, false))
        val free = app.getString(R.string.pro_settings_summary_free)
        // An active entitlement with no end date and an inactive one both fall back to the free
        // summary.
        assertEquals(free, status(true, false, null, true))
        assertEquals(free, status(false, false, 90_000, false))
    }

    @Test
    fun changeEmailConfirmedByMailedCodeThenLogout() {
        AccountKit.signIn("p4@t.example")
        val a = profile().get()
        a.findViewById<View>(R.id.profileChangeEmail).performClick()
        // The new address goes into the change-email dialog's field; confirming mails a code, and
        // a second dialog then asks for it.
        AccountKit.field.setText("p4new@t.example")
        AccountKit.confirm()
        waitFor { ShadowDialog.getShownDialogs().size == 2 }
        // Takes the six-digit code from the last mail the stub sent to the new address.
        val code = Regex("\\d{6}").find(AccountStub.lastMail("p4new@t.example")!!)!!.value
        val layout = AccountKit.field.parent.parent as TextInputLayout
        // Types a code sure to differ from the mailed one, so the field's layout shows the
        // wrong-code error.
        AccountKit.field.setText(if (code == "123456") "654321" else "123456")
        AccountKit.confirm()
        waitFor { layout.error != null }
        assertEquals("Wrong code", layout.error.toString())
        AccountKit.field.setText(code)
        AccountKit.confirm()
        // The right code closes the dialog, and the new address shows as confirmed.
        waitFor { !AccountKit.dialog.isShowing }
        assertEquals("p4new@t.example", a.text(R.id.profileEmail))
        assertEquals("Email confirmed", a.text(R.id.profileVerified))
        // Logout clears the store, finishes the profile and opens sign-in.
        a.findViewById<View>(R.id.profileLogout).performClick()
        waitFor { a.isFinishing }
        assertFalse(AccountStore.isLoggedIn(app))
        AccountKit.assertOpened(AuthActivity::class.java, shadowOf(a).nextStartedActivity)
    }

    @Test
    fun reloadKeepsCacheWhenOfflineAndEndsAnUnknownSession() {
        // Stores a token the server does not know, with a cached email, and then makes the probe
        // hosts fail.
        AccountStore.update(app, JSONObject().put("token", "gone").put("account", JSONObject().put("email", "p5@t.example")))
        StubServer.useHosts("hosts-offline")
        val a = profile().get()
        // While offline the reload fails with the network toast, but the cached email and the
        // screen stay.
        waitFor { ShadowToast.getTextOfLatestToast() != null }
        assertEquals(app.getString(R.string.acc_error_network), ShadowToast.getTextOfLatestToast())
        assertEquals("p5@t.example", a.text(R.id.profileEmail))
        assertFalse(a.isFinishing)
        StubServer.useHosts("hosts")
        // Back online, the unknown session ends: the spinner stops, the store is cleared, the
        // profile finishes and sign-in opens.
        a.loadProfile(true)
        waitFor { a.isFinishing }
        assertFalse(a.refresh.isRefreshing)
        assertFalse(AccountStore.isLoggedIn(app))
        AccountKit.assertOpened(AuthActivity::class.java, shadowOf(a).nextStartedActivity)
    }
}
