/*
 * Tests the update check against the local stub server and covers three paths: the result that
 * UpdateChecker.checkForUpdates gives, the cards that screens show for that result, and how the
 * changelog language is picked. Each update case points the system property stubs.update at an
 * answer file. That file is either a prepared variant beside the stub's data or JSON written to
 * target/update-test.json. Before each test the stub's hosts file is set and its listeners are
 * started. After each test the property is cleared, so the stub goes back to its default
 * update.json.
 */
package com.brabelio.bezsvyazi

import android.content.Intent
import android.os.Looper
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class UpdateCheckTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Absolute, because the stub resolves stubs.update against its data folder: an absolute path
     * is used as it stands, while a relative one would point inside that folder.
     */
    private val answer = File("target/update-test.json").absoluteFile

    @Before
    fun startServer() {
        // The hosts file is written before start, so the app's host names lead to the stub's
        // loopback address.
        StubServer.useHosts("hosts")
        StubServer.start()
    }

    @After
    fun backToUpdateJson() {
        System.clearProperty("stubs.update")
    }

    /** The update server's answer for the app's version 1.0 (code 1); null: no answer file, a 404. */
    private fun check(json: String?): UpdateCheckResult {
        // A null answer deletes the file, so the stub finds no file and replies 404; check(null)
        // expects this as Error("HTTP 404").
        if (json == null) answer.delete() else answer.writeText(json)
        System.setProperty("stubs.update", answer.path)
        return runBlocking { UpdateChecker(app).checkForUpdates() }
    }

    /**
     * The value of latest is both the version name and the code. For example, body(2) gives "1.2"
     * with code 2, one above the app's code 1. The names list is raw JSON, so each name needs its
     * own quotes.
     */
    private fun body(latest: Int, min: Int = 1, names: String = "", codes: String = "") =
        """{"latest_version":"1.$latest","latest_version_code":$latest,"download_url":"https://updates.example/a.apk",
           "disabled_versions":[$names],"disabled_version_codes":[$codes],"min_required_version_code":$min}"""

    private fun dialogOn(screen: Class<out BaseActivity>): Pair<BaseActivity, AlertDialog> {
        val controller = Robolectric.buildActivity(screen).setup()
        // Up to 300 rounds, each moving the main looper 100 ms and sleeping 30 ms of real time, so
        // the background check can finish. The first AlertDialog found showing is returned with
        // its screen.
        repeat(300) {
            (ShadowDialog.getLatestDialog() as AlertDialog?)?.takeIf { it.isShowing }?.let { return controller.get() to it }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(30)
        }
        throw AssertionError("no dialog on ${screen.simpleName}")
    }

    @Test
    fun resumedScreensShowTheUpdateCardOrTheBlockedCardThatOpenTheLink() {
        // The expected version text and download URL come from this variant file.
        System.setProperty("stubs.update", "update-newer.json")
        val (screen, card) = dialogOn(PingActivity::class.java)
        assertEquals("Version 1.1", card.findViewById<TextView>(R.id.updateVersion)!!.text)
        // The update card can be cancelled; the blocked card below cannot.
        assertTrue(shadowOf(card).isCancelable)
        card.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        shadowOf(Looper.getMainLooper()).idle()
        val open = shadowOf(screen).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://updates.example/bezsvyazi-1.1.apk", open.action to open.dataString)

        System.setProperty("stubs.update", "update-disabled.json")
        val (_, blocked) = dialogOn(SettingsActivity::class.java)
        assertEquals("Update to version 1.1", blocked.findViewById<TextView>(R.id.blockedNewVersion)!!.text)
        assertFalse(shadowOf(blocked).isCancelable)
        // With no visible negative button and no cancelling, the blocked card cannot be closed.
        assertFalse(blocked.getButton(AlertDialog.BUTTON_NEGATIVE).isShown)
    }

    @Test
    fun disabledAndMinimumChecksComeBeforeTheLatestVersion() {
        // Each case below advertises a newer version (code 2), yet disabled name, disabled code or
        // a minimum above code 1 wins.
        assertTrue(check(body(2, names = "\"1.0\"")) is UpdateCheckResult.VersionDisabled)
        assertTrue(check(body(2, codes = "1")) is UpdateCheckResult.VersionDisabled)
        assertTrue(check(body(2, min = 2)) is UpdateCheckResult.VersionDisabled)
        // Disabled entries that do not match 1.0 or code 1 leave the update available.
        assertTrue(check(body(2, names = "\"0.9\"", codes = "0")) is UpdateCheckResult.UpdateAvailable)
        // If the latest code equals the app's code 1, there is no update.
        assertEquals(UpdateCheckResult.NoUpdate, check(body(1)))
    }

    @Test
    fun anHttpErrorOrABrokenBodyIsAnError() {
        assertEquals(UpdateCheckResult.Error("HTTP 404"), check(null))
        // Cut to 40 characters, the JSON cannot be parsed.
        assertTrue(check(body(2).take(40)) is UpdateCheckResult.Error)
        // This JSON is valid but lacks the other fields, which still counts as an error.
        assertTrue(check("""{"latest_version":"1.1"}""") is UpdateCheckResult.Error)
    }

    @Test
    fun changelogFollowsTheSavedLanguageThenFallsBack() {
        val both = UpdateResponse("1.1", 2, "u", emptyList(), emptyList(), changelogRu = "ru", changelogEn = "en")
        val onlyRu = both.copy(changelogEn = null)
        val onlyEn = both.copy(changelogRu = null)
        // Each list gives the changelog expected for both texts, only Russian and only English.
        // English is preferred only for "en"; "ru" and "de" prefer Russian. A missing text falls
        // back to the other one.
        val expected = mapOf("en" to listOf("en", "ru", "en"), "ru" to listOf("ru", "ru", "en"), "de" to listOf("ru", "ru", "en"))
        for ((language, texts) in expected) {
            LocaleHelper.setLanguage(app, language)
            assertEquals(language, texts, listOf(both, onlyRu, onlyEn).map { it.getLocalizedChangelog(app) })
        }
    }
}
