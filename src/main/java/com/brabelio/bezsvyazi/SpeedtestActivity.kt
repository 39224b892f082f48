/*
 * Runs a network speed test in four stages, one after another, on a single IO coroutine. It picks
 * a server by timing one request to each, then measures ping, download and upload against that
 * server. After each stage it switches to the main thread to update the labels and the
 * speedometer. activeServer is the shared state: it is written in stage 0 and read by every later
 * measurement, so selection must run first. The pingClient, with short timeouts, is used only for
 * server selection; httpClient, with longer timeouts, serves the three measurements. The bottom
 * navigation fades the content out and replaces this activity with the chosen one.
 */
package com.brabelio.bezsvyazi

import android.app.Activity
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomnavigation.BottomNavigationView
import com.google.android.material.button.MaterialButton
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okio.Buffer
import okio.BufferedSink

class SpeedtestActivity : BaseActivity() {

    /**
     * Each field holds the URL for one stage; pingUrl is used both during selection and by
     * measurePing.
     */
    data class SpeedServer(val name: String, val pingUrl: String, val downloadUrl: String, val uploadUrl: String)

    /**
     * Order matters: the first entry is the initial activeServer and the fallback when no server
     * answers during selection.
     */
    private val servers = listOf(
        SpeedServer(
            name        = "speedhost.example",
            pingUrl     = "https://speedhost.example/download.php?size=0",
            downloadUrl = "https://speedhost.example/download.php?size=50",
            uploadUrl   = "https://speedhost.example/upload.php"
        ),
        SpeedServer(
            name        = "Cloudflare",
            pingUrl     = "https://speed.cloudflare.com/__down?bytes=1000",
            downloadUrl = "https://speed.cloudflare.com/__down?bytes=25000000",
            uploadUrl   = "https://speed.cloudflare.com/__up"
        )
    )

    /**
     * Reassigned at the start of every test run, before any measurement reads it.
     */
    private var activeServer = servers[0]

    private lateinit var speedometerView : SpeedometerView
    private lateinit var speedValueText  : TextView
    private lateinit var pingValue       : TextView
    private lateinit var downloadValue   : TextView
    private lateinit var uploadValue     : TextView
    private lateinit var ipValue         : TextView
    private lateinit var btnStartTest    : MaterialButton
    private lateinit var bottomNavigation: BottomNavigationView

    /* Короткий таймаут для пинга */
    private val pingClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(5,    TimeUnit.SECONDS)
        .build()

    /* Таймаут для загрузки/выгрузки */
    private val httpClient = OkHttpClient.Builder()
        .connectTimeout(10,  TimeUnit.SECONDS)
        .readTimeout(120,    TimeUnit.SECONDS)
        .writeTimeout(120,   TimeUnit.SECONDS)
        .build()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Applied before setContentView so that the layout is inflated with the saved language.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            LocaleHelper.setLanguage(this, LocaleHelper.getSavedLanguage(this))
        }
        setContentView(R.layout.activity_speedtest)

        // All lateinit views are bound here, before the listeners that use them are attached;
        // reading one before this throws.
        speedValueText   = findViewById(R.id.speedValueText)
        speedometerView  = findViewById(R.id.speedometerView)
        pingValue        = findViewById(R.id.pingValue)
        downloadValue    = findViewById(R.id.downloadValue)
        uploadValue      = findViewById(R.id.uploadValue)
        ipValue          = findViewById(R.id.ipValue)
        btnStartTest     = findViewById(R.id.btnStartTest)
        bottomNavigation = findViewById(R.id.bottomNavigation)

        setupBottomNavigation()
        btnStartTest.setOnClickListener { startSpeedTest() }
    }

    private fun startSpeedTest() {
        // Kept disabled until the last UI block of the run, so that a second tap cannot start an
        // overlapping test that would also write activeServer and the labels.
        btnStartTest.isEnabled = false
        speedometerView.reset()
        speedValueText.text = "..."
        pingValue.text      = "—"
        downloadValue.text  = "—"
        uploadValue.text    = "—"
        ipValue.text        = getString(R.string.speedtest_server_label) + ": …"

        // Each withContext(Main) suspends the IO coroutine until the UI update is done, so the
        // stages never overlap. A negative result from any measurement means failure and is shown
        // as "Err".
        lifecycleScope.launch(Dispatchers.IO) {

            // ШАГ 0: выбираем сервер — пинг к каждому по очереди
            activeServer = selectBestServer()
            withContext(Dispatchers.Main) {
                ipValue.text = getString(R.string.speedtest_server_label) + ": ${activeServer.name}"
            }

            // ШАГ 1: пинг
            val pingMs = measurePing()
            withContext(Dispatchers.Main) {
                pingValue.text = if (pingMs >= 0) pingMs.toString() else "Err"
            }

            // ШАГ 2: загрузка
            val mbpsDown = measureDownload()
            withContext(Dispatchers.Main) {
                downloadValue.text     = if (mbpsDown >= 0) "%.1f".format(mbpsDown) else "Err"
                speedValueText.text    = if (mbpsDown >= 0) "↓ %.1f".format(mbpsDown) else "↓ Err"
                // On failure the speedometer is not reset, so it keeps the last live reading from
                // measureDownload.
                if (mbpsDown >= 0) speedometerView.setSpeed(mbpsDown.toFloat())
            }

            // ШАГ 3: выгрузка
            val mbpsUp = measureUpload()
            withContext(Dispatchers.Main) {
                if (mbpsUp >= 0) {
                    uploadValue.text = "%.1f".format(mbpsUp)
                    speedometerView.setSpeed(mbpsUp.toFloat())
                }
                // For example, a download of 93.4 and a failed upload give "↓93.4 / ↑Err".
                val downStr = if (mbpsDown >= 0) "%.1f".format(mbpsDown) else "Err"
                val upStr   = if (mbpsUp   >= 0) "%.1f".format(mbpsUp)   else "Err"
                speedValueText.text = "↓$downStr / ↑$upStr"
                btnStartTest.isEnabled = true
            }
        }
    }

    /** Пинг к каждому серверу по очереди, возвращает быстрейший */
    private fun selectBestServer(): SpeedServer {
        data class Result(val server: SpeedServer, val ms: Long)

        val results = mutableListOf<Result>()
        for (srv in servers) {
            try {
                val req   = Request.Builder().url(srv.pingUrl).build()
                val start = System.currentTimeMillis()
                // The body is read in full, so the timing covers the whole response and not just
                // the headers; use closes the response.
                pingClient.newCall(req).execute().use { it.body?.bytes() }
                results.add(Result(srv, System.currentTimeMillis() - start))
            } catch (_: Exception) {}
        }
        // A server whose request threw is simply left out of results. For example, 40 ms and 25 ms
        // select the second server; if every request fails, results is empty and servers[0] is
        // used.
        return results.minByOrNull { it.ms }?.server ?: servers[0]
    }

    /** Пинг: берём среднее из 3 замеров */
    private fun measurePing(): Long {
        // The untimed warm-up request lets the three timed requests reuse OkHttp's pooled
        // connection instead of paying for connection setup. An exception in any of the four
        // requests makes the whole result -1.
        return try {
            // прогревочный запрос
            val warmup = Request.Builder().url(activeServer.pingUrl).build()
            httpClient.newCall(warmup).execute().use { it.body?.bytes() }

            var total = 0L
            repeat(3) {
                val start = System.currentTimeMillis()
                val req   = Request.Builder().url(activeServer.pingUrl).build()
                httpClient.newCall(req).execute().use { it.body?.bytes() }
                total += System.currentTimeMillis() - start
            }
            // Integer division truncates: 31 + 30 + 32 = 93, and 93 / 3 = 31 ms.
            total / 3
        } catch (e: Exception) { -1L }
    }

    /** Загрузка — без прогревочных замеров */
    private suspend fun measureDownload(): Double {
        val request   = Request.Builder().url(activeServer.downloadUrl).build()
        var totalRead = 0L
        val startTime = System.currentTimeMillis()
        var lastUiMs  = startTime

        return try {
            httpClient.newCall(request).execute().use { response ->
                if (!response.isSuccessful) throw Exception("HTTP ${response.code}")
                // A null body leaves totalRead at 0, which makes the final result -1.
                val source = response.body?.source() ?: return@use

                val buf = Buffer()
                // n is the number of bytes actually read, at most 64 KiB per call, and -1 at end
                // of stream.
                var n   = source.read(buf, 64 * 1024L)
                while (n != -1L) {
                    totalRead += n
                    // Only the count matters, so the data is discarded and memory stays at one
                    // chunk.
                    buf.clear()
                    val now = System.currentTimeMillis()
                    // UI updates are throttled to one every 200 ms, and the read loop waits while
                    // each update runs.
                    if (now - lastUiMs >= 200) {
                        lastUiMs   = now
                        val elapsed = (now - startTime) / 1000.0
                        // Decimal megabits: 5,000,000 bytes in 2.0 s gives 40,000,000 bits / 2 s =
                        // 20 Mbps.
                        val mbps   = if (elapsed > 0) (totalRead * 8.0 / elapsed) / 1_000_000.0 else 0.0
                        withContext(Dispatchers.Main) {
                            speedometerView.setSpeed(mbps.toFloat())
                            speedValueText.text = "↓ %.1f".format(mbps)
                        }
                    }
                    n = source.read(buf, 64 * 1024L)
                }
            }
            val elapsed = (System.currentTimeMillis() - startTime) / 1000.0
            // startTime is taken before execute, so the connection setup and the wait for headers
            // are included in the average.
            if (elapsed > 0 && totalRead > 0) (totalRead * 8.0 / elapsed) / 1_000_000.0 else -1.0
        } catch (e: Exception) { -1.0 }
    }

    /** Выгрузка — цикл записи крутится всё время теста */
    private suspend fun measureUpload(): Double = coroutineScope {
        val CHUNK    = 64 * 1024
        // The same array is sent again and again; only the number of bytes written matters.
        val chunk    = ByteArray(CHUNK)
        val startUp  = System.currentTimeMillis()
        val written  = AtomicLong(0L)
        // Both flags are atomic because OkHttp writes the body on the calling IO thread while the
        // UI loop reads them on the main thread.
        val finished = AtomicBoolean(false)
        val mediaType = "application/octet-stream".toMediaTypeOrNull()

        val streamingBody = object : RequestBody() {
            override fun contentType()   = mediaType
            override fun contentLength() = -1L   // unknown → chunked transfer
            // The stop time is checked only after each chunk is flushed, so the last chunk can
            // finish a little after 8 s. written grows by 64 KiB per flushed chunk.
            override fun writeTo(sink: BufferedSink) {
                while (!finished.get()) {
                    sink.write(chunk)
                    sink.flush()
                    written.addAndGet(CHUNK.toLong())
                    if (System.currentTimeMillis() - startUp >= 8_000) {
                        finished.set(true)
                    }
                }
            }
        }

        // A child of coroutineScope that polls every 150 ms and skips the first 0.5 s. It is
        // cancelled in finally so that no update lands after the method returns.
        val uiJob = launch(Dispatchers.Main) {
            while (!finished.get()) {
                delay(150)
                val bytes   = written.get()
                val elapsed = (System.currentTimeMillis() - startUp) / 1000.0
                if (elapsed > 0.5 && bytes > 0) {
                    val mbps = (bytes * 8.0 / elapsed) / 1_000_000.0
                    speedometerView.setSpeed(mbps.toFloat())
                    speedValueText.text = "↑ %.1f".format(mbps)
                }
            }
        }

        // execute blocks while writeTo runs the 8 s write loop. If the call throws, finished is
        // set so that the UI loop stops.
        try {
            val req = Request.Builder().url(activeServer.uploadUrl).post(streamingBody).build()
            val resp = httpClient.newCall(req).execute()
            // The response text is read and thrown away; only the written byte count is used.
            resp.use { it.body?.string() }
        } catch (e: Exception) { finished.set(true) }
        finally { uiJob.cancel() }

        // elapsed runs until the response arrives. For example, 80,000,000 bytes over 8.0 s gives
        // 80 Mbps. A run under 1 s or with no bytes written returns -1.
        val elapsed = (System.currentTimeMillis() - startUp) / 1000.0
        val bytes   = written.get()
        if (elapsed > 1.0 && bytes > 0) (bytes * 8.0 / elapsed) / 1_000_000.0 else -1.0
    }

    private fun setupBottomNavigation() {
        // Set before the listener is attached, so this programmatic selection does not trigger
        // navigation.
        bottomNavigation.selectedItemId = R.id.navigation_speedtest
        // A null tint list keeps the icons' own colours instead of tinting them.
        bottomNavigation.itemIconTintList = null
        bottomNavigation.setOnItemSelectedListener { item ->
            when (item.itemId) {
                R.id.navigation_home      -> { navigateToActivity(MainActivity::class.java); true }
                R.id.navigation_ping      -> { navigateToActivity(PingActivity::class.java); true }
                // Reselecting the current tab is consumed without navigating.
                R.id.navigation_speedtest -> true
                R.id.navigation_settings  -> { navigateToActivity(SettingsActivity::class.java); true }
                else -> false
            }
        }
    }

    /**
     * Fades the root content to transparent over 150 ms, then starts the target with a fade
     * transition. finish() keeps this activity off the back stack.
     */
    private fun navigateToActivity(cls: Class<*>) {
        // fade-out, затем старт новой Activity
        findViewById<View>(android.R.id.content)
            .animate().alpha(0f).setDuration(150).withEndAction {
                startActivity(Intent(this, cls))
                // API 34 and newer use overrideActivityTransition; older versions fall back to the
                // deprecated overridePendingTransition.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    overrideActivityTransition(Activity.OVERRIDE_TRANSITION_OPEN, R.anim.fade_in, R.anim.fade_out)
                } else {
                    @Suppress("DEPRECATION")
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                }
                finish()
            }.start()
    }
}
