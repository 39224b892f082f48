/*
 * Runs a repeated reachability probe against a host the user types in and shows the outcome. A
 * button tap normalizes the input and reads the attempt count from preferences. It then launches a
 * coroutine that runs the attempts one after another off the main thread. renderPingResult turns
 * the list of CheckResult values into a colored summary, and saveToHistory stores that text in the
 * app database. pingJob holds the current run so that a new tap or destruction cancels it, and
 * bottom navigation fades the content out and replaces this screen with the chosen one.
 */
package com.brabelio.bezsvyazi

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.brabelio.bezsvyazi.data.AppDatabase
import com.brabelio.bezsvyazi.data.HistoryEntity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.android.material.textfield.TextInputEditText
import kotlin.math.roundToLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class PingActivity : BaseActivity() {

    private lateinit var hostInput: TextInputEditText
    private lateinit var startPingButton: MaterialButton
    private lateinit var progressContainer: MaterialCardView
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var resultText: TextView
    private lateinit var bottomNavigation: BottomNavigationView
    /**
     * The run currently in flight, or null; it is replaced on each tap.
     */
    private var pingJob: Job? = null
    private val probeEngine = NetworkProbeEngine()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // On older platform versions the saved language is applied here, before setContentView, so
        // that it takes effect before the layout is inflated.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            LocaleHelper.setLanguage(this, LocaleHelper.getSavedLanguage(this))
        }
        
        setContentView(R.layout.activity_ping)

        initViews()
        setupBottomNavigation()

        startPingButton.setOnClickListener {
            val host = hostInput.text?.toString().orEmpty()
            performPing(host)
        }
    }

    override fun onDestroy() {
        pingJob?.cancel()
        super.onDestroy()
    }

    private fun initViews() {
        hostInput = findViewById(R.id.hostInput)
        startPingButton = findViewById(R.id.startPingButton)
        progressContainer = findViewById(R.id.progressContainer)
        progressBar = findViewById(R.id.progressBar)
        resultText = findViewById(R.id.resultText)
        bottomNavigation = findViewById(R.id.bottomNavigation)
    }

    private fun setupBottomNavigation() {
        // Marks this screen's tab before the listener is attached, so setting it does not trigger
        // navigation.
        bottomNavigation.selectedItemId = R.id.navigation_ping
        // A null tint list shows the menu icons in their own colors instead of a uniform tint.
        bottomNavigation.itemIconTintList = null

        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home -> {
                    navigateToActivity(MainActivity::class.java)
                    true
                }
                // Returning true keeps the current tab selected without navigating, since this
                // screen is already showing.
                R.id.navigation_ping -> true
                R.id.navigation_speedtest -> {
                    navigateToActivity(SpeedtestActivity::class.java)
                    true
                }
                R.id.navigation_settings -> {
                    navigateToActivity(SettingsActivity::class.java)
                    true
                }
                else -> false
            }
        }
    }

    /**
     * Fades the scroll view out over 150 ms, then opens the target screen with a fade transition.
     * The finish() call removes this activity, so Back does not return to it.
     */
    private fun navigateToActivity(activityClass: Class<*>) {
        val scrollView = findViewById<View>(R.id.scrollView)
        scrollView.animate()
            .alpha(0f)
            .setDuration(150L)
            .withEndAction {
                startActivity(Intent(this@PingActivity, activityClass))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overrideActivityTransition(
                        OVERRIDE_TRANSITION_OPEN,
                        R.anim.fade_in,
                        R.anim.fade_out
                    )
                } else {
                    @Suppress("DEPRECATION")
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
                finish()
            }
            .start()
    }

    private fun getPingCount(): Int {
        // Falls back to 5 attempts when no count has been saved.
        return getSharedPreferences("app_prefs", MODE_PRIVATE).getInt("ping_count", 5)
    }

    private fun performPing(input: String) {
        val host = HostNormalizer.normalize(input)
        // When normalization rejects the input, a warning is shown and no probe is started.
        if (host == null) {
            resultText.text = getString(R.string.ping_enter_address)
            resultText.setTextColor(getColor(R.color.warning_color))
            return
        }
        val pingCount = getPingCount()
        // Cancels any earlier run so that two runs never update the same views at once.
        pingJob?.cancel()
        pingJob = lifecycleScope.launch {
            progressContainer.visibility = View.VISIBLE
            startPingButton.isEnabled = false
            resultText.text = getString(R.string.ping_in_progress)
            resultText.setTextColor(getColor(R.color.text_tertiary))

            // The attempts run sequentially on the IO dispatcher, each receiving its 1-based
            // attempt number; a count of 0 or less yields an empty list.
            val results = withContext(Dispatchers.IO) {
                (1..pingCount).map { attempt ->
                    probeEngine.probeSingleAttempt(host, 0, host, attempt)
                }
            }

            progressContainer.visibility = View.GONE
            startPingButton.isEnabled = true
            renderPingResult(host, results)
        }
    }

    private fun renderPingResult(host: String, results: List<CheckResult>) {
        val successes = results.filterIsInstance<CheckResult.Success>()
        val resultStr: String
        val isSuccess: Boolean
        
        if (successes.isEmpty()) {
            // The failure reason comes from the last attempt only; an empty result list yields
            // UNKNOWN.
            val lastFailure = results.lastOrNull() as? CheckResult.Failure
            val reason = lastFailure?.failureReason ?: FailureReason.UNKNOWN
            resultStr = getString(
                R.string.ping_failed_reason,
                host,
                reasonLabel(reason)
            )
            resultText.text = resultStr
            resultText.setTextColor(getColor(R.color.error_color))
            isSuccess = false
        } else {
            // Example: with 5 attempts and successes of 20, 30 and 40 ms, min is 20, avg is 30,
            // max is 40 and the rate is 60.
            val times = successes.map { it.pingMs }
            val min = times.minOrNull() ?: 0L
            val max = times.maxOrNull() ?: 0L
            val avg = times.average().roundToLong()
            val successRate = successes.size.toDouble() / results.size * 100.0
            val summary = getString(
                R.string.ping_result_summary,
                host,
                successes.size,
                results.size,
                successRate.roundToLong(),
                min,
                avg,
                max
            )
            // Only an all-success run counts as a success; in the example, 2 failed attempts give
            // the warning-colored partial summary.
            if (successes.size == results.size) {
                resultStr = getString(R.string.ping_success_summary, summary)
                resultText.text = resultStr
                resultText.setTextColor(getColor(R.color.success_color))
                isSuccess = true
            } else {
                resultStr = getString(
                    R.string.ping_partial_summary,
                    summary,
                    results.size - successes.size
                )
                resultText.text = resultStr
                resultText.setTextColor(getColor(R.color.warning_color))
                isSuccess = false
            }
        }
        // Every completed run is recorded, including total failures, using the same text that is
        // shown on screen.
        saveToHistory("PING", resultStr, isSuccess)
    }

    private fun saveToHistory(type: String, result: String, isSuccess: Boolean) {
        // The insert runs on the IO dispatcher inside lifecycleScope, so it is cancelled if the
        // activity is destroyed first.
        lifecycleScope.launch(Dispatchers.IO) {
            val db = AppDatabase.getDatabase(applicationContext)
            db.historyDao().insertHistory(
                HistoryEntity(
                    timestamp = System.currentTimeMillis(),
                    type = type,
                    result = result,
                    isSuccess = isSuccess
                )
            )
        }
    }

    private fun reasonLabel(reason: FailureReason): String {
        // Because this when is used as an expression, it must cover every FailureReason value, so
        // any new value needs a branch here.
        return when (reason) {
            FailureReason.DNS_FAILED -> getString(R.string.failure_reason_dns_failed)
            FailureReason.TCP_TIMEOUT -> getString(R.string.failure_reason_tcp_timeout)
            FailureReason.TLS_ERROR -> getString(R.string.failure_reason_tls_error)
            FailureReason.HTTP_4XX -> getString(R.string.failure_reason_http_4xx)
            FailureReason.HTTP_5XX -> getString(R.string.failure_reason_http_5xx)
            FailureReason.UNKNOWN -> getString(R.string.failure_reason_unknown)
        }
    }
}
