package com.brabelio.bezsvyazi

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import java.io.IOException
import kotlinx.coroutines.launch
import org.json.JSONObject
import unnamed.AccountApi
import unnamed.AccountStore

/**
 * Sign-in with email and password against the account server. The session it gets is stored, and
 * the profile opens; a caller that passes EXTRA_RETURN gets the user back instead. A refused
 * sign-in shows the server's reason under the fields.
 */
class AuthActivity : BaseActivity() {

    companion object {
        const val EXTRA_RETURN = "return"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_auth)
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener { finish() }
        findViewById<View>(R.id.authSignIn).setOnClickListener { signIn() }
    }

    private fun signIn() {
        val button = findViewById<View>(R.id.authSignIn)
        val error = findViewById<TextView>(R.id.authError)
        val body = JSONObject()
            .put("email", findViewById<EditText>(R.id.authEmail).text.toString().trim())
            .put("password", findViewById<EditText>(R.id.authPassword).text.toString())
        button.isEnabled = false
        error.visibility = View.GONE
        lifecycleScope.launch {
            try {
                AccountStore.update(this@AuthActivity, AccountApi.call(this@AuthActivity, "auth/login", body))
                if (!intent.getBooleanExtra(EXTRA_RETURN, false)) {
                    startActivity(Intent(this@AuthActivity, ProfileActivity::class.java))
                }
                finish()
            } catch (e: IOException) {
                error.text = AccountApi.reason(this@AuthActivity, e)
                error.visibility = View.VISIBLE
            } finally {
                button.isEnabled = true
            }
        }
    }
}
