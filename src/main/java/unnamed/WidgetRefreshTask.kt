/*
 * The large status widget's refresh, launched by StatusWidgetLargeProvider onto its "checking"
 * views: checks the network as the home screen's check does (foreign hosts, then local ones),
 * reads the threat status document, fills the views with both, updates the widget and, as the
 * last of its broadcast's refreshes, ends the broadcast. Java hands it to kotlinx.coroutines'
 * launch as the block, as a LaunchTask.
 */
package unnamed

import android.appwidget.AppWidgetManager
import android.content.BroadcastReceiver
import android.content.Context
import android.view.View
import android.widget.RemoteViews
import com.brabelio.bezsvyazi.CheckResult
import com.brabelio.bezsvyazi.ConnectionStatus
import com.brabelio.bezsvyazi.NetworkProbeEngine
import com.brabelio.bezsvyazi.R
import com.brabelio.bezsvyazi.ThreatEntry
import com.brabelio.bezsvyazi.ThreatStatusDocument
import com.google.gson.Gson
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import okhttp3.OkHttpClient
import okhttp3.Request

class WidgetRefreshTask(
    private val context: Context,
    // One broadcast's PendingResult, shared by the refreshes that it started; [remaining] counts
    // those not yet ended, and the last one finishes it.
    private val pendingResult: BroadcastReceiver.PendingResult?,
    private val remaining: AtomicInteger,
    private val views: RemoteViews,
    private val manager: AppWidgetManager,
    private val widgetId: Int
) : LaunchTask() {

    override suspend fun run() {
        try {
            val (text, color) = when (checkNetwork()) {
                ConnectionStatus.NO_JAMMING -> R.string.internet_normal to R.color.success_color
                ConnectionStatus.JAMMING_ACTIVE -> R.string.jamming_active to R.color.warning_color
                ConnectionStatus.NO_INTERNET -> R.string.no_internet to R.color.error_color
            }
            views.setTextViewText(R.id.widget_large_network_text, context.getString(text))
            views.setInt(R.id.widget_large_network_icon, "setColorFilter", context.getColor(color))

            val threats = readThreats()
            threats?.forEach { entry ->
                val row = RemoteViews(context.packageName, R.layout.widget_threat_row)
                row.setTextViewText(R.id.widget_threat_name, entry.name)
                row.setTextViewText(R.id.widget_threat_status, entry.status)
                views.addView(R.id.widget_large_threats_container, row)
            }
            // No document at all is told apart from a document that lists no threat.
            views.setTextViewText(R.id.widget_large_threats_empty, context.getString(
                if (threats == null) R.string.widget_threats_unavailable else R.string.widget_threats_empty))
            views.setViewVisibility(R.id.widget_large_threats_empty, if (threats.isNullOrEmpty()) View.VISIBLE else View.GONE)
            views.setViewVisibility(R.id.widget_large_threats_section, View.VISIBLE)
            views.setViewVisibility(R.id.widget_large_threats_divider, View.VISIBLE)
            manager.updateAppWidget(widgetId, views)
        } finally {
            if (remaining.decrementAndGet() == 0) pendingResult?.finish()
        }
    }

    /** One attempt per host, as the background check makes, so the broadcast ends soon. */
    private suspend fun checkNetwork(): ConnectionStatus {
        val engine = NetworkProbeEngine()
        suspend fun anyAnswers(hosts: List<String>, stage: Int) = coroutineScope {
            hosts.map { async { engine.probeHost(it, stage, attempts = 1) } }.awaitAll().any { it is CheckResult.Success }
        }
        return when {
            anyAnswers(FOREIGN_HOSTS, 1) -> ConnectionStatus.NO_JAMMING
            anyAnswers(LOCAL_HOSTS, 2) -> ConnectionStatus.JAMMING_ACTIVE
            else -> ConnectionStatus.NO_INTERNET
        }
    }

    /** The threat list, or null when the document can't be had. */
    private fun readThreats(): List<ThreatEntry>? = try {
        val client = OkHttpClient.Builder().callTimeout(5, TimeUnit.SECONDS).build()
        client.newCall(Request.Builder().url(THREATS_URL).build()).execute().use { response ->
            if (!response.isSuccessful) null
            else Gson().fromJson(response.body!!.string(), ThreatStatusDocument::class.java)?.let { it.entries.orEmpty() }
        }
    } catch (e: Exception) {
        null
    }

    private companion object {
        const val THREATS_URL = "https://status.threats.example/v1/threats"
        // The home screen's two stages (MainActivity).
        val FOREIGN_HOSTS = listOf("google.com", "ping-eu.probe-server.example", "ping-ru.probe-server.example", "plvideo.ru")
        val LOCAL_HOSTS = listOf("ya.ru", "rzd.ru", "ozon.ru", "alfabank.ru", "max.ru")
    }
}
