package unnamed

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.brabelio.bezsvyazi.R
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.ConnectionPool
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONException
import org.json.JSONObject

/**
 * The account and billing server: JSON over HTTPS, the session's token as a Bearer. A refusal
 * comes back as {"error": reason} with a 4xx status.
 */
object AccountApi {
    const val BASE = "https://api.account.example/"
    /** The web cabinet, where the account and its payments are managed. */
    const val CABINET = BASE + "cabinet"
    const val POLICY = "https://app-docs.example/policy.php"

    // No idle connections are kept: after a network change a call opens a fresh one.
    private val client = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .connectionPool(ConnectionPool(0, 1, TimeUnit.SECONDS))
        .build()

    /** The server refused the call: its status and reason. */
    class Refused(val status: Int, reason: String) : IOException(reason)

    /** GET [path] without [body], POST with it; the answer, or IOException (Refused when the server said no). */
    suspend fun call(context: Context, path: String, body: JSONObject? = null): JSONObject = withContext(Dispatchers.IO) {
        val request = Request.Builder().url(BASE + path)
        AccountStore.token(context)?.let { request.header("Authorization", "Bearer $it") }
        if (body != null) request.post(body.toString().toRequestBody("application/json".toMediaType()))
        client.newCall(request.build()).execute().use { response ->
            val answer = try {
                JSONObject(response.body?.string().orEmpty().ifBlank { "{}" })
            } catch (e: JSONException) {
                throw IOException(e)
            }
            if (!response.isSuccessful) throw Refused(response.code, answer.optString("error", "HTTP ${response.code}"))
            answer
        }
    }

    /** POSTs [body] to [path] in [activity]'s lifetime: [done] gets the answer, a failure shows as a toast, [after] runs in both cases. */
    fun request(activity: AppCompatActivity, path: String, body: JSONObject = JSONObject(), after: () -> Unit = {}, done: (JSONObject) -> Unit) {
        activity.lifecycleScope.launch {
            try {
                done(call(activity, path, body))
            } catch (e: IOException) {
                toast(activity, reason(activity, e))
            } finally {
                after()
            }
        }
    }

    /** What to tell the user about a failed call: the server's reason, or that it could not be reached. */
    fun reason(context: Context, e: IOException): String =
        if (e is Refused) e.message.orEmpty() else context.getString(R.string.acc_error_network)

    fun toast(context: Context, text: String) = Toast.makeText(context, text, Toast.LENGTH_LONG).show()

    /** Opens a web page (cabinet, document, payment page) outside the app. */
    fun open(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)))
        } catch (e: ActivityNotFoundException) {
            toast(context, context.getString(R.string.error_open_link))
        }
    }
}
