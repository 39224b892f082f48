/*
 * Runs a two-stage connectivity check from the home screen, then shows, lists and stores its
 * outcome. A click on the check button launches a coroutine that probes the first host list in
 * parallel through NetworkProbeEngine, with at most four probes at once. If any first-stage host
 * succeeds, the check stops there. Otherwise a second host list is probed, and the verdict depends
 * on whether any of those hosts answered. Each stage's results are added to the shared results
 * list on the main thread and regrouped for ResultsAdapter. The final summary is written to
 * finalResultText, saved as a history row, and decides whether the whitelist button appears.
 */
package com.brabelio.bezsvyazi

import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.util.TypedValue
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.brabelio.bezsvyazi.data.AppDatabase
import com.brabelio.bezsvyazi.data.HistoryEntity
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.google.android.material.progressindicator.LinearProgressIndicator
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import okhttp3.ConnectionPool
import okhttp3.OkHttpClient
import okhttp3.Protocol

class MainActivity : BaseActivity() {

    private lateinit var checkButton: MaterialButton
    private lateinit var historyButton: MaterialButton
    private lateinit var openWhitelistButton: MaterialButton
    private lateinit var toggleResultsButton: MaterialButton
    private lateinit var progressBar: LinearProgressIndicator
    private lateinit var progressContainer: MaterialCardView
    private lateinit var resultsContainer: MaterialCardView
    private lateinit var resultsRecyclerView: RecyclerView
    /**
     * Holds the results of both stages of the current check. It is cleared when each check starts
     * and is changed only inside the main-thread block of updateResultsOnMainThread, which
     * rebuilds the whole displayed list from it.
     */
    private val results = mutableListOf<CheckResult>()
    private lateinit var adapter: ResultsAdapter
    private lateinit var finalResultText: TextView
    /**
     * Mirrors whether resultsContainer is visible. Only setResultsExpanded writes it, so the
     * toggle button always flips the state that was last set.
     */
    private var isResultsExpanded = true

    private lateinit var bottomNavigation: BottomNavigationView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Ensure the correct language is applied before inflating the layout
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            val savedLanguage = LocaleHelper.getSavedLanguage(this)
            LocaleHelper.setLanguage(this, savedLanguage)
        }

        setContentView(R.layout.activity_main)

        // The views must be bound before setupRecyclerView and setupBottomNavigation run, because
        // both read these lateinit fields. Reading them earlier would throw
        // UninitializedPropertyAccessException.
        initViews()
        setupRecyclerView()
        setupBottomNavigation()
        
        // Анимация появления контента
        animateContentOnStart()

        // Each click starts a new check. checkInternetJamming disables this button until the
        // result has been produced.
        checkButton.setOnClickListener {
            animateButtonClick(it)
            checkInternetJamming()
        }
        
        historyButton.setOnClickListener {
            animateButtonClick(it)
            startActivity(Intent(this, HistoryActivity::class.java))
            // API 34 and newer use overrideActivityTransition. Older versions use the deprecated
            // overridePendingTransition with the same fade animations.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_in, R.anim.fade_out)
            } else {
                @Suppress("DEPRECATION")
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        // Unlike the other buttons, this one opens its screen without the press animation.
        openWhitelistButton.setOnClickListener {
            startActivity(Intent(this, WhiteListActivity::class.java))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_in, R.anim.fade_out)
            } else {
                @Suppress("DEPRECATION")
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
            }
        }

        toggleResultsButton.setOnClickListener {
            animateButtonClick(it)
            setResultsExpanded(!isResultsExpanded)
        }
        
    }
    
    private fun animateContentOnStart() {
        // Анимация fade-in для основного контента
        val fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in)
        findViewById<View>(R.id.scrollView).startAnimation(fadeIn)
    }
    
    /**
     * Scales the view down to 95% over 100 ms, and withEndAction then animates it back to full
     * size over another 100 ms. The click action runs at once and does not wait for this pulse.
     */
    private fun animateButtonClick(button: View) {
        button.animate()
            .scaleX(0.95f)
            .scaleY(0.95f)
            .setDuration(100)
            .withEndAction {
                button.animate()
                    .scaleX(1f)
                    .scaleY(1f)
                    .setDuration(100)
                    .start()
            }
            .start()
    }

    private fun initViews() {
        checkButton = findViewById(R.id.jammingButton)
        historyButton = findViewById(R.id.historyButton)
        openWhitelistButton = findViewById(R.id.openWhitelistButton)
        toggleResultsButton = findViewById(R.id.toggleResultsButton)
        progressContainer = findViewById(R.id.progressContainer)
        resultsContainer = findViewById(R.id.resultsContainer)
        progressBar = findViewById(R.id.progressBar)
        resultsRecyclerView = findViewById(R.id.resultsRecyclerView)
        finalResultText = findViewById(R.id.finalResultText)
        bottomNavigation = findViewById(R.id.bottomNavigation)

        // По умолчанию результаты открыты, во время проверки кнопка скрыта.
        setResultsExpanded(true)
    }

    private fun setupBottomNavigation() {
        // The home item is selected before the listener is attached, so this assignment triggers
        // no navigation callback.
        bottomNavigation.selectedItemId = R.id.navigation_home
        // Clearing the tint list shows the menu icons in their own drawable colors instead of a
        // selection tint.
        bottomNavigation.itemIconTintList = null

        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                // Home is the current screen, so it is accepted without navigating. Unknown ids
                // return false, which leaves the item unselected.
                R.id.navigation_home -> true
                R.id.navigation_ping -> {
                    navigateToActivity(PingActivity::class.java)
                    true
                }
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
     * Fades the scroll view out over 150 ms, then starts the target activity with a fade
     * transition and finishes this one. Switching bottom tabs therefore replaces this screen
     * instead of stacking another one on top of it.
     */
    private fun navigateToActivity(activityClass: Class<*>) {
        // Анимация исчезновения текущего контента
        findViewById<View>(R.id.scrollView).animate()
            .alpha(0f)
            .setDuration(150)
            .withEndAction {
                startActivity(Intent(this, activityClass))
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overrideActivityTransition(OVERRIDE_TRANSITION_OPEN, R.anim.fade_in, R.anim.fade_out)
                } else {
                    @Suppress("DEPRECATION")
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
                finish()
            }
            .start()
    }

    /**
     * Gives display names to the probed hosts. A host missing from this map is shown by its raw
     * host string, because checkHostsInParallel falls back to that string.
     */
    private val domainToServiceName = mapOf(
        "google.com" to "Google",
        "ping-eu.probe-server.example" to "Ping server 🇪🇺",
        "ping-ru.probe-server.example" to "Ping server 🇷🇺",
        "plvideo.ru" to "Platform",
        "ya.ru" to "Yandex",
        "rzd.ru" to "RZD",
        "ozon.ru" to "Ozon",
        "alfabank.ru" to "Alfa Bank",
        "max.ru" to "Max",
    )
    
    /**
     * Shared by both stages and caps concurrent probes at four. For example, the five second-stage
     * hosts start as four probes, and the fifth waits until a permit is released.
     */
    private val checkSemaphore = Semaphore(4)
    
    /**
     * Created lazily on first access. Connecting is limited to 1200 ms, and each call as a whole
     * to 1800 ms. OkHttp's own retry on connection failure is off. The pool keeps up to 8 idle
     * connections for 30 seconds.
     */
    private val httpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(1200, TimeUnit.MILLISECONDS)
            .readTimeout(1800, TimeUnit.MILLISECONDS)
            .writeTimeout(1800, TimeUnit.MILLISECONDS)
            .callTimeout(1800, TimeUnit.MILLISECONDS)
            .retryOnConnectionFailure(false)
            .connectionPool(ConnectionPool(8, 30, TimeUnit.SECONDS))
            .protocols(listOf(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .followRedirects(true)
            .followSslRedirects(true)
            .build()
    }

    private val probeEngine by lazy {
        NetworkProbeEngine(httpClient)
    }
    
    /**
     * Stops the client's dispatcher executor and closes pooled connections when the activity goes
     * away.
     */
    override fun onDestroy() {
        super.onDestroy()
        httpClient.dispatcher.executorService.shutdown()
        httpClient.connectionPool.evictAll()
    }

    private fun setupRecyclerView() {
        adapter = ResultsAdapter()
        resultsRecyclerView.layoutManager = LinearLayoutManager(this)
        resultsRecyclerView.adapter = adapter
    }

    /**
     * Runs on lifecycleScope, so the check is cancelled if the activity is destroyed. The steps
     * are: reset the UI, suspend in performOptimizedCheck on the IO dispatcher, then hide the
     * progress card and show the verdict. The progress card restarts from alpha 0 so that it fades
     * in on every check.
     */
    private fun checkInternetJamming() {
        lifecycleScope.launch {
            checkButton.isEnabled = false
            progressContainer.visibility = View.VISIBLE
            
            // Анимация появления контейнера прогресса
            progressContainer.alpha = 0f
            progressContainer.animate()
                .alpha(1f)
                .setDuration(300)
                .start()

            // Clearing the old results first keeps rows from an earlier check out of the
            // regrouping done in updateResultsOnMainThread.
            results.clear()
            adapter.submitList(emptyList())
            openWhitelistButton.visibility = View.GONE
            // The toggle button stays hidden until updateResultsOnMainThread has rows to show.
            toggleResultsButton.visibility = View.GONE
            setResultsExpanded(true)
            updateStatus(getString(R.string.checking_connection), getThemeColor(com.google.android.material.R.attr.colorOnSurfaceVariant))

            // Выполняем проверку параллельно
            val result = performOptimizedCheck()
            
            // Анимация скрытия прогресс-бара
            progressContainer.animate()
                .alpha(0f)
                .setDuration(300)
                .withEndAction {
                    // The card is set to GONE only after its 300 ms fade-out ends, so it does not
                    // disappear abruptly.
                    progressContainer.visibility = View.GONE
                }
                .start()
            
            checkButton.isEnabled = true

            displayFinalResult(result.finalResult, result.showWhitelistButton)
        }
    }

    /**
     * If 3 of the 4 first-stage hosts succeed, the status is NO_JAMMING with totalChecked 4 and
     * successCount 3, and stage 2 never runs. If none of the first four succeed but 2 of the 5
     * second-stage hosts do, the status is JAMMING_ACTIVE with totalChecked 9 and successCount 2.
     * If all 9 fail, the status is NO_INTERNET.
     */
    private suspend fun performOptimizedCheck(): CheckExecutionResult = withContext(Dispatchers.IO) {
        val stage1Hosts = listOf("google.com", "ping-eu.probe-server.example", "ping-ru.probe-server.example", "plvideo.ru")
        val stage2Hosts = listOf("ya.ru", "rzd.ru", "ozon.ru", "alfabank.ru", "max.ru")

        val stage1Results = checkHostsInParallel(stage1Hosts, stage = 1)
        // Stage-1 rows are pushed to the list before stage 2 starts, so partial results are
        // visible while the check continues.
        updateResultsOnMainThread(stage1Results)

        val internetAvailable = stage1Results.any { it is CheckResult.Success }
        if (internetAvailable) {
            val successCount = stage1Results.count { it is CheckResult.Success }
            // The whitelist button is never offered when any first-stage host answered.
            return@withContext CheckExecutionResult(
                finalResult = buildFinalResult(
                    status = ConnectionStatus.NO_JAMMING,
                    allResults = stage1Results,
                    successCount = successCount
                ),
                showWhitelistButton = false
            )
        }

        val stage2Results = checkHostsInParallel(stage2Hosts, stage = 2)
        updateResultsOnMainThread(stage2Results)

        val localAvailable = stage2Results.any { it is CheckResult.Success }
        val allResults = stage1Results + stage2Results
        val successCount = allResults.count { it is CheckResult.Success }
        // WhitelistTriggerEvaluator receives both stage lists separately. displayFinalResult also
        // requires JAMMING_ACTIVE before it shows the button.
        val showWhitelistButton = WhitelistTriggerEvaluator.shouldShowWhitelist(stage1Results, stage2Results)

        CheckExecutionResult(
            finalResult = buildFinalResult(
                status = if (localAvailable) ConnectionStatus.JAMMING_ACTIVE else ConnectionStatus.NO_INTERNET,
                allResults = allResults,
                successCount = successCount
            ),
            showWhitelistButton = showWhitelistButton
        )
    }

    /**
     * totalChecked is the size of the list, failures included. successCount comes from the caller,
     * and the rate and timing figures are computed by ProbeSummaryCalculator over the same list.
     */
    private fun buildFinalResult(
        status: ConnectionStatus,
        allResults: List<CheckResult>,
        successCount: Int
    ): FinalResult {
        val summary = ProbeSummaryCalculator.calculate(allResults)
        return FinalResult(
            status = status,
            totalChecked = allResults.size,
            successCount = successCount,
            averageResponseTime = summary.averageResponseTime,
            successRatePercent = summary.successRatePercent,
            medianResponseTime = summary.medianResponseTime,
            p95ResponseTime = summary.p95ResponseTime
        )
    }
    
    /**
     * Starts one async per host inside coroutineScope, so the function returns only after every
     * probe has finished, and awaitAll keeps the results in input order. If a probe throws, the
     * scope cancels the other probes and the exception propagates to the caller.
     */
    private suspend fun checkHostsInParallel(hosts: List<String>, stage: Int): List<CheckResult> = coroutineScope {
        hosts.map { host ->
            async {
                // The permit is taken inside each async and released in finally, so a probe that
                // fails or is cancelled still frees its slot for the waiting hosts.
                checkSemaphore.acquire()
                try {
                    val serviceName = domainToServiceName[host] ?: host
                    probeEngine.probeHost(
                        host = host,
                        stage = stage,
                        displayName = serviceName,
                        attempts = 2
                    )
                } finally {
                    checkSemaphore.release()
                }
            }
        }.awaitAll()
    }
    
    /**
     * Must run on the main thread because it touches results, the adapter and the toggle button.
     * Each call rebuilds the whole list: one header per stage that has results, followed by that
     * stage's successes and then its failures, each group in the original order. For example,
     * after a stage 1 in which every host failed, the list is header 1, four failures, header 2,
     * then stage-2 successes and failures.
     */
    private suspend fun updateResultsOnMainThread(newResults: List<CheckResult>) {
        withContext(Dispatchers.Main) {
            results.addAll(newResults)
            
            val stage1Results = results.filter { resultStage(it) == 1 }
            val stage2Results = results.filter { resultStage(it) == 2 }
            
            val listItems = mutableListOf<ListItem>()
            
            if (stage1Results.isNotEmpty()) {
                listItems.add(ListItem.Header(getString(R.string.stage1_header)))
                stage1Results.filterIsInstance<CheckResult.Success>().forEach { 
                    listItems.add(ListItem.ResultItem(it)) 
                }
                stage1Results.filterIsInstance<CheckResult.Failure>().forEach { 
                    listItems.add(ListItem.ResultItem(it)) 
                }
            }
            
            if (stage2Results.isNotEmpty()) {
                listItems.add(ListItem.Header(getString(R.string.stage2_header)))
                stage2Results.filterIsInstance<CheckResult.Success>().forEach { 
                    listItems.add(ListItem.ResultItem(it)) 
                }
                stage2Results.filterIsInstance<CheckResult.Failure>().forEach { 
                    listItems.add(ListItem.ResultItem(it)) 
                }
            }
            
            adapter.submitList(listItems)
            if (listItems.isNotEmpty()) {
                toggleResultsButton.visibility = View.VISIBLE
            }
        }
    }

    /**
     * The when has no else branch, so it compiles only while Success and Failure cover every
     * CheckResult. A new subtype would need its own branch here.
     */
    private fun resultStage(result: CheckResult): Int = when (result) {
        is CheckResult.Success -> result.stage
        is CheckResult.Failure -> result.stage
    }

    /**
     * Builds the message from these lines: status, number of hosts checked, an availability line
     * chosen by status, success rate, and three response-time figures. The last line uses append,
     * so the message has no trailing newline.
     */
    private fun displayFinalResult(result: FinalResult, showWhitelistButton: Boolean) {
        val (statusText, statusColor) = when (result.status) {
            ConnectionStatus.NO_JAMMING -> Pair(getString(R.string.internet_normal), getColor(R.color.success_color))
            ConnectionStatus.JAMMING_ACTIVE -> Pair(getString(R.string.jamming_active), getColor(R.color.warning_color))
            ConnectionStatus.NO_INTERNET -> Pair(getString(R.string.no_internet), getColor(R.color.error_color))
        }

        val resultMessage = buildString {
            appendLine(statusText)
            appendLine(getString(R.string.checked_hosts, result.totalChecked))
            appendLine(when (result.status) {
                ConnectionStatus.NO_JAMMING -> getString(R.string.available_hosts, result.successCount)
                ConnectionStatus.JAMMING_ACTIVE -> getString(R.string.available_local_only, result.successCount)
                ConnectionStatus.NO_INTERNET -> getString(R.string.all_hosts_unavailable)
            })
            appendLine(getString(R.string.success_rate, result.successRatePercent))
            appendLine(getString(R.string.avg_response_time, result.averageResponseTime))
            appendLine(getString(R.string.median_response_time, result.medianResponseTime))
            append(getString(R.string.p95_response_time, result.p95ResponseTime))
        }

        // Анимация изменения текста результата
        finalResultText.animate()
            .alpha(0f)
            .setDuration(150)
            .withEndAction {
                // The text and color are swapped between the 150 ms fade-out and the 150 ms
                // fade-in, so the change happens while the view is invisible.
                finalResultText.text = resultMessage
                finalResultText.setTextColor(statusColor)
                finalResultText.animate()
                    .alpha(1f)
                    .setDuration(150)
                    .start()
            }
            .start()
        // The button appears only when both conditions hold: the status is JAMMING_ACTIVE and the
        // evaluator asked for the button.
        openWhitelistButton.visibility = if (result.status == ConnectionStatus.JAMMING_ACTIVE && showWhitelistButton) {
            View.VISIBLE
        } else {
            View.GONE
        }

        // History is saved immediately and does not wait for the animation. isSuccess is true only
        // for NO_JAMMING, so JAMMING_ACTIVE checks are stored as unsuccessful.
        saveToHistory("MAIN_CHECK", resultMessage.trimEnd(), result.status == ConnectionStatus.NO_JAMMING)
    }

    /**
     * The insert runs on the IO dispatcher within lifecycleScope, so it is cancelled if the
     * activity is destroyed before the insert completes. The database is opened with
     * applicationContext instead of the activity.
     */
    private fun saveToHistory(type: String, result: String, isSuccess: Boolean) {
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

    /**
     * Changes only the container's visibility and the button label. Whether the toggle button
     * itself is visible is decided in checkInternetJamming and updateResultsOnMainThread.
     */
    private fun setResultsExpanded(expanded: Boolean) {
        isResultsExpanded = expanded
        resultsContainer.visibility = if (expanded) View.VISIBLE else View.GONE
        toggleResultsButton.setText(
            if (expanded) R.string.hide_elements else R.string.show_elements
        )
    }

    private fun updateStatus(message: String, color: Int) {
        finalResultText.text = message
        finalResultText.setTextColor(color)
    }

    private fun getThemeColor(attrResId: Int): Int {
        val typedValue = TypedValue()
        // Passing true makes resolveAttribute follow references to the final value, so data holds
        // the resolved color int.
        theme.resolveAttribute(attrResId, typedValue, true)
        return typedValue.data
    }

    /**
     * Carries the summary and the whitelist flag together out of the IO block back to the
     * main-thread caller.
     */
    private data class CheckExecutionResult(
        val finalResult: FinalResult,
        val showWhitelistButton: Boolean
    )
}
