/*
 * Robolectric tests send update and refresh broadcasts to StatusWidgetLargeProvider and check the
 * views AppWidgetManager holds for bound widget ids. The provider finishes its work
 * asynchronously, so broadcast runs the main looper until the receiver's PendingResult differs
 * from the one seen before the send and its future is done, then returns widget 1's views. Stub
 * servers supply the network check and the threat list; restoreData points the threats stub back
 * to its usual file after tests that swap it.
 */
package com.brabelio.bezsvyazi

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.File
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer
import stubs.ThreatsStub

@RunWith(RobolectricTestRunner::class)
class StatusWidgetLargeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val manager = AppWidgetManager.getInstance(app)
    private val provider = ComponentName(app, StatusWidgetLargeProvider::class.java)
    /**
     * An update broadcast aimed at the provider for widget id 1.
     */
    private val update = Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(provider)
        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1))
    /**
     * The provider's registered receiver; single throws if the intent resolves to none or to
     * several.
     */
    private val receiver get() = shadowOf(app).getReceiversForIntent(update).single()

    @Before
    fun setUp() {
        StubServer.useHosts("hosts")
        StubServer.start()
        // Widget id 1 has to be bound to the provider before views can be stored for it.
        shadowOf(manager).bindAppWidgetId(1, provider)
    }

    @After
    fun restoreData() {
        ThreatsStub.file = File(StubServer.dir, "threats.json")
    }

    /** Does [send], then runs until the broadcast it started is finished; returns widget 1's views. */
    private fun broadcast(send: () -> Unit = { app.sendBroadcast(update) }): View {
        // Remembers the PendingResult of an earlier broadcast, so an old finished one is not taken
        // for the new one.
        val before = shadowOf(receiver).originalPendingResult
        send()
        // Gives up after 30 s of real time.
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val pending = shadowOf(receiver).originalPendingResult
            if (pending != null && pending !== before && shadowOf(pending).future.isDone) return shadowOf(manager).getViewFor(1)
            check(System.currentTimeMillis() < end) { "the broadcast was not finished" }
            Thread.sleep(20)
        }
    }

    private fun View.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun View.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE
    private fun View.threatNames() = findViewById<ViewGroup>(R.id.widget_large_threats_container).let { rows ->
        (0 until rows.childCount).map { rows.getChildAt(it).text(R.id.widget_threat_name) }
    }

    @Test
    fun updateChecksNetworkListsThreatsAndTapsWork() {
        // Catches the views between the send and the end of the work, when the widget says
        // checking and hides the threats section and divider.
        var checking: View? = null
        val view = broadcast {
            app.sendBroadcast(update)
            shadowOf(Looper.getMainLooper()).idle()
            checking = shadowOf(manager).getViewFor(1)
            assertEquals(app.getString(R.string.widget_checking), checking!!.text(R.id.widget_large_network_text))
            assertFalse(checking!!.shown(R.id.widget_large_threats_section) || checking!!.shown(R.id.widget_large_threats_divider))
        }
        assertEquals(app.getString(R.string.internet_normal), view.text(R.id.widget_large_network_text))
        // The stub's list gives two rows; section and divider are shown and the empty text hidden.
        assertEquals(listOf("Mobile internet, Moscow", "Mobile internet, St Petersburg"), view.threatNames())
        assertEquals(listOf(true, true, false), listOf(R.id.widget_large_threats_section,
            R.id.widget_large_threats_divider, R.id.widget_large_threats_empty).map { view.shown(it) })

        // Tapping the widget opens the main screen.
        view.findViewById<View>(R.id.widget_large_container).performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)

        // The refresh tap checks again; the rows of the last check are replaced, not added to.
        val refreshed = broadcast { view.findViewById<View>(R.id.widget_large_refresh).performClick() }
        // Two rows again, not four, after the refresh.
        assertEquals(2, refreshed.threatNames().size)
    }

    @Test
    fun updateOfTwoWidgetsEndsOnlyWhenBothAreFilled() {
        // Binds a second widget, and the update names both ids.
        shadowOf(manager).bindAppWidgetId(2, provider)
        val ids = intArrayOf(1, 2)
        val atEnd = CompletableFuture<List<String>>()
        broadcast {
            app.sendBroadcast(Intent(update).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids))
            shadowOf(Looper.getMainLooper()).idle()
            // What the widgets show at the moment the broadcast is finished.
            val pending = checkNotNull(shadowOf(receiver).originalPendingResult) { "the broadcast's PendingResult is lost" }
            // Runnable::run runs the listener at the moment the future completes, so both widgets
            // are read just as the broadcast ends and must already show normal.
            shadowOf(pending).future.addListener({
                atEnd.complete(ids.map { shadowOf(manager).getViewFor(it).text(R.id.widget_large_network_text) })
            }, Runnable::run)
        }
        assertEquals(List(2) { app.getString(R.string.internet_normal) }, atEnd.get(5, TimeUnit.SECONDS))
    }

    @Test
    fun refreshWithoutWidgetIdIsIgnored() {
        // A refresh without a widget id extra; the receiver must not go async for it.
        app.sendBroadcast(Intent("com.brabelio.bezsvyazi.widget.ACTION_REFRESH_LARGE").setComponent(provider))
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(shadowOf(receiver).wentAsync())
    }

    @Test
    fun emptyThreatListShowsEmptyText() {
        // An empty temporary file serves as the threat list.
        ThreatsStub.file = File.createTempFile("threats", ".json").apply { deleteOnExit() }
        val view = broadcast()
        assertEquals(emptyList<String>(), view.threatNames())
        assertEquals(app.getString(R.string.widget_threats_empty), view.text(R.id.widget_large_threats_empty))
        assertEquals(listOf(true, true), listOf(R.id.widget_large_threats_empty, R.id.widget_large_threats_section).map { view.shown(it) })
    }

    @Test
    fun unreachableNetworkShowsNoInternetAndNoThreatStatus() {
        // With failing hosts the widget shows no internet and the unavailable text instead of
        // threat rows.
        StubServer.useHosts("hosts-offline")
        val view = broadcast()
        assertEquals(app.getString(R.string.no_internet), view.text(R.id.widget_large_network_text))
        assertEquals(emptyList<String>(), view.threatNames())
        assertEquals(app.getString(R.string.widget_threats_unavailable), view.text(R.id.widget_large_threats_empty))
        assertEquals(listOf(true, true), listOf(R.id.widget_large_threats_empty, R.id.widget_large_threats_section).map { view.shown(it) })
    }
}
