package com.brabelio.bezsvyazi

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import androidx.core.view.descendants
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.AccountStub
import stubs.StubServer
import unnamed.AccountApi
import unnamed.AccountStore

/** What the profile and Pro tests share: the account stand-in, a session, dialogs, waiting. */
object AccountKit {
    val app get() = RuntimeEnvironment.getApplication()
    val prefs get() = app.getSharedPreferences("account", 0)

    fun start() {
        StubServer.useHosts("hosts")
        StubServer.start()
    }

    /** Signs [email] in through the app's client (a new email makes an account), confirmed if [verified]. */
    fun signIn(email: String, verified: Boolean = false) = runBlocking {
        AccountStore.update(app, AccountApi.call(app, "auth/login", JSONObject().put("email", email).put("password", "secret1")))
        if (verified) AccountStub.verify(email)
        AccountStore.update(app, AccountApi.call(app, "account/me"))
    }

    /** Runs the main looper until [done] holds, while the background calls go on. */
    fun waitFor(done: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(20)
        }
    }

    val dialog get() = ShadowDialog.getLatestDialog() as AlertDialog
    val field get() = (dialog.window!!.decorView as ViewGroup).descendants.filterIsInstance<EditText>().first()

    fun confirm() {
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun assertOpened(activity: Class<*>, next: Intent) = assertEquals(activity.name, next.component?.className)
}
