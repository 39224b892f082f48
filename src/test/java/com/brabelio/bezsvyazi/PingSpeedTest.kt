/*
 * Tests PingActivity and SpeedtestActivity against StubServer. The first test pings through the
 * button, covering the saved ping_count setting, host normalising, DNS failure and blank input,
 * and each run must also reach history. The second calls the private renderPingResult by
 * reflection with made-up results to check outcomes, colours and rounding. speedTest runs a full
 * speed test and returns a reader for the screen's values, which the last two tests use.
 */
package com.brabelio.bezsvyazi

import android.view.View
import android.widget.EditText
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class PingSpeedTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun pingUsesSavedCountAndSavesEachRun() {
        StubServer.useHosts("hosts")
        StubServer.start()
        val activity = Robolectric.buildActivity(PingActivity::class.java).setup().get()
        val input = activity.findViewById<EditText>(R.id.hostInput)
        val result = activity.findViewById<TextView>(R.id.resultText)
        // Waits for both the text and the newest history row to match, because the result and its
        // saving may land at different times.
        fun ping(address: String, expected: String, color: Int) {
            input.setText(address)
            activity.findViewById<View>(R.id.startPingButton).performClick()
            settle { result.text.startsWith(expected) && history().firstOrNull()?.result == result.text.toString() }
            assertEquals(app.getColor(color), result.currentTextColor)
            assertEquals("PING" to (color == R.color.success_color), history().first().let { it.type to it.isSuccess })
        }
        // The URL is reduced to its host in lower case, without scheme or path. With no saved
        // count, five pings are sent.
        ping("https://YA.ru/x", "✅ ya.ru: 5 of 5 replies (100%)\nmin ", R.color.success_color)
        // commit writes synchronously, so the next run reads a count of 3.
        app.getSharedPreferences("app_prefs", 0).edit().putInt("ping_count", 3).commit()
        ping("ya.ru", "✅ ya.ru: 3 of 3 replies (100%)\nmin ", R.color.success_color)
        ping("nosuch.invalid", "❌ nosuch.invalid does not answer: DNS failed", R.color.error_color)

        // Blank input is refused at once with a warning text, and no progress is shown.
        input.setText(" ")
        activity.findViewById<View>(R.id.startPingButton).performClick()
        assertEquals("Enter a site or IP address" to app.getColor(R.color.warning_color), result.text.toString() to result.currentTextColor)
        assertEquals(false, activity.findViewById<View>(R.id.progressContainer).isShown)
    }

    @Test
    fun pingSummaryOutcomesAndRounding() {
        val activity = Robolectric.buildActivity(PingActivity::class.java).setup().get()
        // Looked up with the exact parameter types, so a renamed or retyped method fails here.
        val render = PingActivity::class.java.getDeclaredMethod("renderPingResult", String::class.java, List::class.java).apply { isAccessible = true }
        val result = activity.findViewById<TextView>(R.id.resultText)
        fun ok(ms: Long) = CheckResult.Success("h", ms, 0, ProbeMethod.TCP_443, 1)
        fun fail(reason: FailureReason) = CheckResult.Failure("h", 0, reason)
        // In the second case, 2 of 3 is 66.7%, shown as 67%, and the average of 20 and 25 is 22.5,
        // shown as 23; one loss makes it a warning. With two failures the reason shown is timeout,
        // and with no results it is unknown error.
        for ((results, text, color) in listOf(
            Triple(listOf(ok(1), ok(2)), "✅ h: 2 of 2 replies (100%)\nmin 1 / avg 2 / max 2 ms", R.color.success_color),
            Triple(listOf(ok(20), fail(FailureReason.DNS_FAILED), ok(25)), "⚠️ h: 2 of 3 replies (67%)\nmin 20 / avg 23 / max 25 ms\nLost: 1", R.color.warning_color),
            Triple(listOf(fail(FailureReason.DNS_FAILED), fail(FailureReason.TCP_TIMEOUT)), "❌ h does not answer: timeout", R.color.error_color),
            Triple(emptyList<CheckResult>(), "❌ h does not answer: unknown error", R.color.error_color),
        )) {
            render.invoke(activity, "h", results)
            assertEquals(text to app.getColor(color), result.text.toString() to result.currentTextColor)
        }
    }

    private fun speedTest(hosts: String): (Int) -> String {
        StubServer.useHosts(hosts)
        StubServer.start()
        val activity = Robolectric.buildActivity(SpeedtestActivity::class.java).setup().get()
        val button = activity.findViewById<View>(R.id.btnStartTest)
        button.performClick()
        // The run is over when the start button is enabled again, and the wait allows up to 40 s.
        settle(40_000) { button.isEnabled }
        // An id of 0 reads the speedometer's speed, and any other id reads that TextView's text.
        return { id -> if (id == 0) activity.findViewById<SpeedometerView>(R.id.speedometerView).speed.toString() else activity.findViewById<TextView>(id).text.toString() }
    }

    @Test
    fun speedTestShowsServerPingAndSpeeds() {
        val start = System.nanoTime()
        val text = speedTest("hosts")
        val seconds = (System.nanoTime() - start) / 1e9
        assertEquals("Server: speedhost.example", text(R.id.ipValue))
        assertTrue(text(R.id.pingValue).toLong() >= 0)
        // The stand-in sends 50 MB = 400 Mbit, in less time than the whole run took.
        val down = text(R.id.downloadValue).toDouble()
        // If 400 Mbit arrived within the whole run, the speed shown is at least 400 / seconds; a 4
        // s run, for example, must show at least 100 Mbps.
        assertTrue("$down Mbps in $seconds s", down >= 400 / seconds)
        val up = text(R.id.uploadValue).toDouble()
        assertTrue(up > 0)
        assertEquals("↓${text(R.id.downloadValue)} / ↑${text(R.id.uploadValue)}", text(R.id.speedValueText))
        // The speedometer ends on the upload speed, within 0.051 of the shown value.
        assertEquals(up, text(0).toDouble(), 0.051)
    }

    @Test
    fun speedTestShowsErrWhenNoServerAnswers() {
        val text = speedTest("hosts-offline")
        // With no server answering, the ping, the download and the summary all show Err.
        assertEquals(listOf("Err", "Err", "↓Err / ↑Err"), listOf(R.id.pingValue, R.id.downloadValue, R.id.speedValueText).map(text))
    }
}
