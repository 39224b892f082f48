/*
 * Shows the current network details in labelled rows: connection type, local IPv4 address, VPN
 * state, Wi-Fi SSID, cellular operator and external IP. onCreate sets the labels and click
 * handlers once and calls refreshNetworkInfo; the refresh button calls it again. Each refresh
 * reads the system services again and writes every row through setRowValue. A null value shows as
 * an "unknown" string, and a row can be tapped to copy only when it holds a value. externalIp is
 * shared by the refresh, the coroutine that fetches and displays it, and the copy handler on the
 * hero card.
 */
package com.brabelio.bezsvyazi

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiManager
import android.os.Bundle
import android.telephony.TelephonyManager
import android.view.View
import android.widget.TextView
import android.widget.Toast
import androidx.lifecycle.lifecycleScope
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.button.MaterialButton
import java.net.Inet4Address
import java.net.NetworkInterface
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import unnamed.ThemedLayouts
import unnamed.UiUtils

class NetworkInfoActivity : BaseActivity() {

    /**
     * Null means no external IP is known, and tapping the hero card then does nothing.
     */
    var externalIp: String? = null

    private val ipClient = OkHttpClient.Builder()
        .connectTimeout(10, TimeUnit.SECONDS)
        .readTimeout(10, TimeUnit.SECONDS)
        .build()

    /** Answers with the caller's address as plain text. */
    private val ipEchoUrl = "https://ip.echo.example/plain"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Both layouts must contain toolbar, btnRefresh and every row id, because those lookups
        // are dereferenced without a null check and would throw. networkRoot and the hero views
        // are optional.
        setContentView(
            ThemedLayouts.select(this, R.layout.activity_network_info, R.layout.activity_network_info_classic)
        )

        findViewById<View>(R.id.networkRoot)?.let { UiUtils.applyInsets(it, UiUtils.SIDES) }

        // Toolbar back
        findViewById<MaterialToolbar>(R.id.toolbar).setNavigationOnClickListener {
            finish()
        }

        // Make the hero IP card tappable to copy the external IP
        findViewById<View>(R.id.heroIpCard)?.setOnClickListener {
            // Copies only when an address is known.
            externalIp?.let { ip -> copyToClipboard(ip) }
        }

        // Set row labels
        setRowLabel(R.id.rowExternalIp, getString(R.string.network_info_external_ip))
        setRowLabel(R.id.rowLocalIp, getString(R.string.network_info_local_ip))
        setRowLabel(R.id.rowType, getString(R.string.network_info_type))
        setRowLabel(R.id.rowSsid, getString(R.string.network_info_ssid))
        setRowLabel(R.id.rowOperator, getString(R.string.network_info_operator))
        setRowLabel(R.id.rowVpn, getString(R.string.network_info_vpn))

        // Refresh button
        findViewById<MaterialButton>(R.id.btnRefresh).setOnClickListener {
            refreshNetworkInfo()
        }

        refreshNetworkInfo()
    }

    /**
     * Each row has its own rowLabel and rowValue children, so the lookup goes through the row view
     * to reach the right one.
     */
    fun setRowLabel(rowId: Int, label: String) {
        findViewById<View>(rowId).findViewById<android.widget.TextView>(R.id.rowLabel).text = label
    }

    fun copyToClipboard(text: String) {
        val clipboard = getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText("network_info", text))
        // The copied text is formatted into the toast message.
        Toast.makeText(this, getString(R.string.network_info_copied, text), Toast.LENGTH_SHORT).show()
    }

    fun refreshNetworkInfo() {
        val cm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        val activeNetwork = cm?.activeNetwork
        val caps = activeNetwork?.let { cm.getNetworkCapabilities(it) }

        // ---- Connection type ----
        val connType = when {
            caps == null -> ConnectionType.NONE
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> ConnectionType.WIFI
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> ConnectionType.ETHERNET
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> ConnectionType.CELLULAR
            else -> ConnectionType.NONE
        }
        setRowValue(getConnectionTypeLabel(connType), R.id.rowType, copyable = false)

        val heroTypeTv = findViewById<android.widget.TextView>(R.id.heroType)
        heroTypeTv?.text = getConnectionTypeLabel(connType)

        // ---- Local IP ----
        val localIp = try {
            NetworkInterface.getNetworkInterfaces()
                .asSequence()
                .filter { it.isUp && !it.isLoopback }
                .flatMap { it.inetAddresses.toList() }
                .filterIsInstance<Inet4Address>()
                .firstOrNull { address -> !address.isLoopbackAddress }
                ?.hostAddress
        } catch (e: Exception) {
            null
        }
        setRowValue(localIp, R.id.rowLocalIp, copyable = true)

        // ---- VPN ----
        val vpnCm = getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
        // This is true only when the active network reports VPN transport. A missing manager,
        // network or capabilities gives false.
        val hasVpn = vpnCm?.activeNetwork?.let { network ->
            vpnCm.getNetworkCapabilities(network)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        } ?: false
        setRowValue(
            if (hasVpn) getString(R.string.network_info_vpn_on) else getString(R.string.network_info_vpn_off),
            R.id.rowVpn, copyable = false
        )

        // ---- SSID (WiFi only) ----
        if (connType == ConnectionType.WIFI) {
            // The SSID and operator rows are shown only for their matching connection type, so a
            // value from an earlier refresh never stays visible.
            setRowVisible(R.id.rowSsid, true)
            val cleanSsid = try {
                val wm = applicationContext.getSystemService(Context.WIFI_SERVICE) as? WifiManager
                val rawSsid = wm?.connectionInfo?.ssid
                rawSsid?.let {
                    // Surrounding quotes are stripped, so "\"Home\"" becomes Home. Blank values,
                    // "<unknown ssid>" and "0x" become null and show as unknown.
                    if (it.length >= 2 && it.startsWith("\"") && it.endsWith("\"")) {
                        it.substring(1, it.length - 1)
                    } else it
                }?.takeIf { !it.isBlank() && it != "<unknown ssid>" && it != "0x" }
            } catch (e: Exception) {
                null
            }
            setRowValue(cleanSsid, R.id.rowSsid, copyable = true)
        } else {
            setRowVisible(R.id.rowSsid, false)
        }

        // ---- Cellular operator ----
        if (connType == ConnectionType.CELLULAR) {
            setRowVisible(R.id.rowOperator, true)
            val operator = try {
                val tm = getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
                // A blank operator name becomes null and shows as unknown.
                tm?.networkOperatorName
                    ?.takeIf { !it.isBlank() }
            } catch (e: Exception) {
                null
            }
            setRowValue(operator, R.id.rowOperator, copyable = false)
        } else {
            setRowVisible(R.id.rowOperator, false)
        }

        // ---- External IP (async) ----
        setRowValue(getString(R.string.network_info_loading), R.id.rowExternalIp, copyable = false)
        val heroIpTv = findViewById<android.widget.TextView>(R.id.heroIp)
        heroIpTv?.text = getString(R.string.network_info_loading)
        externalIp = null

        // The coroutine belongs to the activity's lifecycle and is cancelled when the activity is
        // destroyed. It asks the echo server for the address off the main thread; any failure
        // leaves null, and then both the hero and the row show unknown and the row cannot be copied.
        lifecycleScope.launch {
            externalIp = withContext(Dispatchers.IO) {
                try {
                    ipClient.newCall(Request.Builder().url(ipEchoUrl).build()).execute().use { response ->
                        response.body?.string()?.trim()?.takeIf { response.isSuccessful && it.isNotEmpty() }
                    }
                } catch (e: Exception) {
                    null
                }
            }
            val ip = externalIp
            heroIpTv?.text = ip ?: getString(R.string.network_info_unknown)
            setRowValue(ip, R.id.rowExternalIp, copyable = true)
        }
    }

    fun getConnectionTypeLabel(type: ConnectionType): String = when (type) {
        ConnectionType.WIFI -> getString(R.string.network_info_type_wifi)
        ConnectionType.CELLULAR -> getString(R.string.network_info_type_cellular)
        ConnectionType.ETHERNET -> getString(R.string.network_info_type_ethernet)
        ConnectionType.NONE -> getString(R.string.network_info_type_none)
    }

    /**
     * The row is always written, so it holds a string even when value is null.
     */
    fun setRowValue(value: String?, rowId: Int, copyable: Boolean) {
        val row = findViewById<View>(rowId)
        val shown = value ?: getString(R.string.network_info_unknown)
        row.findViewById<android.widget.TextView>(R.id.rowValue).text = shown

        if (copyable && value != null) {
            row.setOnClickListener { copyToClipboard(value) }
        } else {
            row.setOnClickListener(null)
            row.isClickable = false
        }
    }

    fun setRowVisible(rowId: Int, visible: Boolean) {
        // GONE removes the row from the layout, so a hidden row leaves no empty space.
        findViewById<View>(rowId).visibility = if (visible) View.VISIBLE else View.GONE
    }

    enum class ConnectionType {
        WIFI, CELLULAR, ETHERNET, NONE
    }
}
