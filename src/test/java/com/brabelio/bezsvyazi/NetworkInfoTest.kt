/*
 * Tests NetworkInfoActivity on each connection type that StartApp.network sets up in Robolectric.
 * It covers copy-on-tap for the SSID and the external IP, the refresh button and the toolbar's
 * navigation button. open sets the network first and then builds the screen, and value reads the
 * rowValue text inside a row found by id. The external IP test needs StubServer running, and its
 * second screen uses the offline hosts file so the lookup fails.
 */
package com.brabelio.bezsvyazi

import android.app.Activity
import android.content.ClipboardManager
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

/** NetworkInfoActivity over the network that Robolectric's shadows report (StartApp.network). */
@RunWith(RobolectricTestRunner::class)
class NetworkInfoTest {
    private val app = RuntimeEnvironment.getApplication()

    private fun open(types: String, name: String): Activity {
        StartApp.network(app, types, name)
        return Robolectric.buildActivity(NetworkInfoActivity::class.java).setup().get()
    }

    private fun Activity.row(id: Int) = findViewById<View>(id)
    private fun Activity.value(id: Int) = row(id).findViewById<TextView>(R.id.rowValue).text.toString()

    @Test
    fun showsWifiThenCellularAndCopiesARowOnTap() {
        val screen = open("wifi", "Home")
        assertEquals("Wi-Fi", screen.value(R.id.rowType))
        assertEquals("Home", screen.value(R.id.rowSsid))
        assertEquals("Off", screen.value(R.id.rowVpn))
        // On Wi-Fi the operator row is hidden; after the switch to cellular below, the SSID row is
        // hidden instead.
        assertEquals(View.GONE, screen.row(R.id.rowOperator).visibility)
        screen.row(R.id.rowSsid).performClick()
        assertEquals("Home", app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Copied: Home", ShadowToast.getTextOfLatestToast())

        // The refresh click makes the open screen show the new cellular network with VPN.
        StartApp.network(app, "cellular+vpn", "TestCell")
        screen.findViewById<View>(R.id.btnRefresh).performClick()
        assertEquals("Cellular", screen.value(R.id.rowType))
        assertEquals("TestCell", screen.value(R.id.rowOperator))
        assertEquals("On", screen.value(R.id.rowVpn))
        assertEquals(View.GONE, screen.row(R.id.rowSsid).visibility)

        val toolbar = screen.findViewById<MaterialToolbar>(R.id.toolbar)
        (0 until toolbar.childCount).map(toolbar::getChildAt).filterIsInstance<ImageButton>().single().performClick()
        assertTrue(screen.isFinishing)
    }

    @Test
    fun hiddenSsidShowsUnknownAndCannotBeCopied() {
        // With an empty network name, the SSID row shows Unknown and gets no click listener, so a
        // tap raises no toast.
        val screen = open("wifi", "")
        assertEquals("Unknown", screen.value(R.id.rowSsid))
        assertFalse(screen.row(R.id.rowSsid).hasOnClickListeners())
        screen.row(R.id.rowSsid).performClick()
        assertNull(ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun externalIpIsTheAddressTheEchoServerSawAndUnknownWhenItIsCut() {
        StubServer.start()
        StubServer.useHosts("hosts")
        val screen = open("wifi", "Home")
        val hero = screen.findViewById<TextView>(R.id.heroIp)
        // Waits until the row leaves its loading text, which it does both when the lookup succeeds
        // and when it fails.
        settle { screen.value(R.id.rowExternalIp) != "Loading…" }
        // echoed is the address StubServer saw the request come from; the hero text, the row and
        // the copied clip must all equal it.
        val seen = StubServer.echoed!!
        assertEquals(seen, hero.text.toString())
        assertEquals(seen, screen.value(R.id.rowExternalIp))
        screen.findViewById<View>(R.id.heroIpCard).performClick()
        assertEquals(seen, app.getSystemService(ClipboardManager::class.java).primaryClip!!.getItemAt(0).text)
        assertEquals("Copied: $seen", ShadowToast.getTextOfLatestToast())

        // A new screen, as the open one's client keeps its connection to the echo server.
        StubServer.useHosts("hosts-offline")
        val cut = open("wifi", "Home")
        settle { cut.value(R.id.rowExternalIp) != "Loading…" }
        assertEquals("Unknown", cut.findViewById<TextView>(R.id.heroIp).text.toString())
        assertEquals("Unknown", cut.value(R.id.rowExternalIp))
        // When the lookup fails, the row gets no click listener, so there is nothing to copy.
        assertFalse(cut.row(R.id.rowExternalIp).hasOnClickListeners())
    }

    @Test
    fun rowsFollowTheConnectionType() {
        // With no connection, neither the SSID row nor the operator row is shown.
        val none = open("none", "")
        assertEquals("No connection", none.value(R.id.rowType))
        assertEquals(View.GONE, none.row(R.id.rowSsid).visibility)
        assertEquals(View.GONE, none.row(R.id.rowOperator).visibility)
        assertEquals("Ethernet", open("ethernet", "").value(R.id.rowType))
    }
}
