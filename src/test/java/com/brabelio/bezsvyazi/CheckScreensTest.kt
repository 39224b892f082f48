/*
 * Drives the main check, the history screen and the whitelist search under Robolectric, against
 * StubServer's hosts files and the app's Room database. The top-level helpers are shared with
 * other tests in the package. settle pumps the main looper while background work finishes, and io
 * runs Room calls off the test thread. history reads the saved rows through io, and texts collects
 * the visible strings of a view tree. Each test prepares the hosts or the database rows before it
 * builds the activity that shows them.
 */
package com.brabelio.bezsvyazi

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.RecyclerView
import com.brabelio.bezsvyazi.data.AppDatabase
import com.brabelio.bezsvyazi.data.HistoryEntity
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import stubs.StubServer

/** Runs the main looper while background work goes on, until [done] holds. */
internal fun settle(timeoutMs: Long = 20_000, done: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    // Each pass advances the main looper's clock by 50 ms and then sleeps 20 ms, so background
    // threads can post. The final assertion fails with "timed out" if done() still does not hold
    // after timeoutMs.
    while (!done() && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        Thread.sleep(20)
    }
    assertTrue("timed out", done())
}

/** Room refuses the main thread, which is the test's. */
internal fun <T> io(block: () -> T): T {
    var result: Result<T>? = null
    // The block's value or exception is carried out of the new thread and rethrown on the
    // caller's, so a failing Room call still fails the test.
    thread { result = runCatching(block) }.join()
    return result!!.getOrThrow()
}

internal fun history() = io { AppDatabase.getDatabase(RuntimeEnvironment.getApplication()).historyDao().allHistory }

/**
 * Walks depth-first in child order, so the list follows the order on screen. Only shown TextViews
 * count, which leaves out GONE rows and the children of hidden parents.
 */
internal fun texts(view: View): List<String> =
    if (view is ViewGroup) (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
    else listOfNotNull((view as? TextView)?.takeIf { it.isShown }?.text?.toString())

@RunWith(RobolectricTestRunner::class)
class CheckScreensTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun checkEndsInEachVerdictAndIsSaved() {
        StubServer.start()
        // Stage 1 with only plvideo.ru reachable: one success is enough for NO_JAMMING.
        val address = System.getProperty("stubs.address")
        // Copies the offline hosts file but points plvideo.ru at the server's address, so in stage
        // 1 exactly one of the four foreign hosts answers.
        val oneForeign = File(StubServer.dir, "hosts-offline").readText().replace("127.0.0.2 plvideo.ru", "$address plvideo.ru")
        // rows encodes the expected list: a digit for each stage header, then S or F for each
        // host. For example, "1SFFF" is a stage 1 header, one success and three failures, with no
        // stage 2.
        data class Case(val hosts: String, val lines: String, val color: Int, val rows: String)
        for (case in listOf(
            Case("hosts", "✅ Internet works normally\nHosts checked: 4\nAvailable hosts: 4\nSuccess rate: 100%", R.color.success_color, "1SSSS"),
            Case("", "✅ Internet works normally\nHosts checked: 4\nAvailable hosts: 1\nSuccess rate: 25%", R.color.success_color, "1SFFF"),
            Case("hosts-whitelist", "⚠️ Restricted: only local sites answer\nHosts checked: 9\nAvailable (local only): 5\nSuccess rate: 56%", R.color.warning_color, "1FFFF2SSSSS"),
            Case("hosts-offline", "❌ No internet\nHosts checked: 9\nAll hosts are unavailable\nSuccess rate: 0%", R.color.error_color, "1FFFF2FFFFF"),
        )) {
            // An empty hosts name selects the edited copy, written straight over the file that the
            // JVM reads hosts from.
            if (case.hosts.isEmpty()) File(System.getProperty("jdk.net.hosts.file")).writeText(oneForeign) else StubServer.useHosts(case.hosts)
            val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
            val finalText = activity.findViewById<TextView>(R.id.finalResultText)
            val adapter = activity.findViewById<RecyclerView>(R.id.resultsRecyclerView).adapter as ResultsAdapter
            activity.findViewById<View>(R.id.jammingButton).performClick()
            // The list's diff runs off the main thread, so its last rows may come after the verdict.
            settle {
                // The wait needs all three: the verdict's first line, the newest history row equal
                // to the whole shown text, and the list at its full length.
                finalText.text.startsWith(case.lines.substringBefore('\n')) && history().firstOrNull()?.result == finalText.text.toString() &&
                    adapter.currentList.size == case.rows.length
            }
            assertEquals(case.lines, finalText.text.lines().take(4).joinToString("\n"))
            assertEquals(app.getColor(case.color), finalText.currentTextColor)
            // The saved row is a MAIN_CHECK, and it counts as a success only for the green
            // verdict, so the warning verdict is saved as a failure.
            assertEquals("MAIN_CHECK" to (case.color == R.color.success_color), history().first().let { it.type to it.isSuccess })
            // A header per stage, then that stage's successes before its failures.
            assertEquals(case.rows, adapter.currentList.joinToString("") {
                // Each header maps to the seventh character of its title, which the expected
                // strings take as the stage digit. Any other item must be a ResultItem, or the
                // cast fails.
                if (it is ListItem.Header) it.title.substring(6, 7) else if ((it as ListItem.ResultItem).result is CheckResult.Success) "S" else "F"
            })
            val whitelistButton = activity.findViewById<View>(R.id.openWhitelistButton)
            // The whitelist button is shown only with the warning verdict, and a click on it opens
            // WhiteListActivity.
            assertEquals(case.color == R.color.warning_color, whitelistButton.isShown)
            if (whitelistButton.isShown) {
                whitelistButton.performClick()
                assertEquals(WhiteListActivity::class.java.name, shadowOf(activity).nextStartedActivity.component!!.className)
            }
            val toggle = activity.findViewById<TextView>(R.id.toggleResultsButton)
            val container = activity.findViewById<View>(R.id.resultsContainer)
            // Toggling twice first hides the results and labels the button "Show results", then
            // shows the results again.
            toggle.performClick()
            assertEquals(false to "Show results", container.isShown to toggle.text.toString())
            toggle.performClick()
            assertTrue(container.isShown)
        }
    }

    @Test
    fun historyListsNewestFirstAndShares() {
        // Clears the database so the empty state must show before any rows exist.
        io { AppDatabase.getDatabase(app).clearAllTables() }
        val empty = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        settle { empty.findViewById<View>(R.id.emptyStateText).isShown }

        val dao = AppDatabase.getDatabase(app).historyDao()
        io {
            // Inserted oldest first, at 1000 then 2000, so the newer entry must be listed above
            // the older one.
            dao.insertHistory(HistoryEntity(timestamp = 1_000, type = "PING", result = "✅ ya.ru: 3 of 3", isSuccess = true))
            dao.insertHistory(HistoryEntity(timestamp = 2_000, type = "MAIN_CHECK", result = "❌ No internet", isSuccess = false))
        }
        val activity = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.historyRecyclerView)
        settle { list.childCount == 2 }
        assertEquals(false, activity.findViewById<View>(R.id.emptyStateText).isShown)
        // Each row gives three shown texts; dropping the first of each three keeps the type label
        // and the result.
        assertEquals(listOf("Connection check", "❌ No internet", "Ping", "✅ ya.ru: 3 of 3"), texts(list).filterIndexed { i, _ -> i % 3 != 0 })

        activity.findViewById<Toolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_share, 0)
        val chooser = shadowOf(activity).nextStartedActivity
        // The share goes through a chooser, so the plain-text ACTION_SEND intent is carried in its
        // EXTRA_INTENT.
        val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND to "text/plain", shared.action to shared.type)
        val text = shared.getStringExtra(Intent.EXTRA_TEXT)!!
        // Each entry is a line ending in " — " and the type label, then its result on the next
        // line. Entries are split by a blank line, newest first.
        assertTrue(text, Regex("(?s).+ — Connection check\n❌ No internet\n\n.+ — Ping\n✅ ya.ru: 3 of 3").matches(text))
    }

    @Test
    fun whitelistFiltersByNameOrDomain() {
        val activity = Robolectric.buildActivity(WhiteListActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.whitelistRecyclerView)
        fun rows(query: String): List<String> {
            activity.findViewById<EditText>(R.id.searchEditText).setText(query)
            // Advances 100 ms of looper time so that any filtering posted with a delay runs before
            // the rows are read.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            return texts(list)
        }
        // The query is trimmed and matched without regard to case. " СБЕР " finds entries in two
        // categories, each under its category header with its domain row.
        assertEquals(listOf("Банки и финансы", "Сбербанк", "Domain: sberbank.ru", "Маркетплейсы и доставка", "Купер (СберМаркет)", "Domain: kuper.ru"), rows(" СБЕР "))
        // The name matches inside a longer entry, and that entry shows no domain row.
        assertEquals(listOf("Связь и сервисы", "Операторы связи (МТС, Билайн, МегаФон, T2, Ростелеком)"), rows("билайн"))
        // A domain query also finds the subdomain dom.gosuslugi.ru under the same header.
        assertEquals(listOf("Государство", "Госуслуги", "Domain: gosuslugi.ru", "ГИС ЖКХ", "Domain: dom.gosuslugi.ru"), rows("gosuslugi"))
        assertEquals(emptyList<String>(), rows("zzzz"))
        // With no match the adapter itself is empty, so the rows are not merely hidden.
        assertEquals(0, list.adapter!!.itemCount)
    }
}
