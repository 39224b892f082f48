/*
 * The start command (README): starts the app as a phone would, with Robolectric as the phone and
 * the stand-ins of stubs/ running. BaseApplication comes up from the manifest, then the launcher
 * activity, or the activity named by -Dstart.activity (as `am start -n` would). The steps of
 * -Dstart.steps are then done one by one, as a user would; after each one the screen's texts are
 * printed and the screen is drawn to target/start/NN.png.
 *
 * Steps, separated by ';':
 *   click:NAME        taps the view with id NAME, else the one whose text (or content description,
 *                     e.g. "Navigate up" for a toolbar's back) is NAME (dialogs too)
 *   type:NAME=TEXT    types TEXT into the field with id NAME (or hint NAME, as in dialogs)
 *   menu:NAME         picks the toolbar's menu item with id NAME
 *   wait:MS           lets background work run for MS milliseconds
 *   hosts:FILE        points the host names as stubs/FILE says (hosts, hosts-whitelist, ...)
 *   back              presses Back (a dialog that shows takes it)
 *   widget:NAME       the home screen binds widget 1 to the provider NAME (e.g. .StatusWidgetLargeProvider)
 *                     and sends it the update broadcast; later steps also print and draw widget 1
 *   pref:NAME=BOOL    stores the app_prefs boolean NAME (fcm_enabled: push messages shown)
 *   push:K=V&K=V      hands the messaging service a RemoteMessage with that data, as the messaging
 *                     host would (gcm.n.e=1&gcm.n.title=..&gcm.n.body=.. make it a notification
 *                     message); prints the notifications the platform then holds, with their intents
 *   net:TYPES[=NAME]  sets the platform's network: TYPES wifi, cellular, ethernet, vpn joined by '+',
 *                     or none; NAME the Wi-Fi's SSID (the platform quotes it) or the operator
 *   pull:NAME         pulls the refreshable list with id NAME down with a finger
 *   away              leaves the app and comes back (the screen stops and resumes)
 *   permission:ANSWER answers the system's permission request: allow or deny
 *   work:NAME         runs the worker of the app's enqueued unique work NAME once, now, as WorkManager
 *                     does when its period falls due (WorkManager reads the real clock, not the phone's)
 * After each step the notifications posted since the last one and the app's WorkManager work are
 * printed too.
 */
package com.brabelio.bezsvyazi

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.ContentProvider
import android.content.ContextWrapper
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.wifi.WifiManager
import android.os.Bundle
import android.os.Looper
import android.telephony.TelephonyManager
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkCapabilities
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowWifiInfo
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private val out = File("target/start").apply { mkdirs() }
    private var shot = 0
    private var widget = false
    private val notified = mutableSetOf<Notification>()

    @Test
    fun start() {
        StubServer.useHosts(System.getProperty("start.hosts") ?: "hosts")
        StubServer.start()
        // As a phone does at process start, the manifest's content providers come up (androidx.startup's
        // starts WorkManager); Robolectric leaves them out.
        app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers.orEmpty().forEach {
            @Suppress("UNCHECKED_CAST")
            Robolectric.setupContentProvider(Class.forName(it.name) as Class<ContentProvider>, it.authority)
        }
        val name = System.getProperty("start.activity").orEmpty()
        val intent = if (name.isEmpty()) {
            app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        } else {
            Intent().setClassName(app, if (name.startsWith(".")) app.packageName + name else name)
        }
        open(intent)
        show("start")
        for (step in System.getProperty("start.steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("\n>>> $step")
            perform(step.substringBefore(':'), step.substringAfter(':', ""))
            show(step)
        }
    }

    private val activity get() = stack.last().get()

    @Suppress("UNCHECKED_CAST")
    private fun open(intent: Intent) {
        val type = Class.forName(intent.component!!.className) as Class<Activity>
        stack.addLast(Robolectric.buildActivity(type, intent).setup())
        settle(1500)
    }

    private fun perform(kind: String, arg: String) {
        when (kind) {
            "click" -> click(arg)
            "type" -> (find(arg.substringBefore('=')) as EditText).setText(arg.substringAfter('='))
            "menu" -> find<Toolbar>(Toolbar::class.java)!!.menu.performIdentifierAction(id(arg), 0)
            "wait" -> settle(arg.toLong())
            "hosts" -> StubServer.useHosts(arg)
            // As on a phone, the top dialog takes Back (it closes if it can be cancelled), else the screen.
            "back" -> dialogs().lastOrNull()?.onBackPressed() ?: (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
            "widget" -> ComponentName(app, if (arg.startsWith(".")) app.packageName + arg else arg).let {
                shadowOf(AppWidgetManager.getInstance(app)).bindAppWidgetId(1, it)
                app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(it).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(1)))
                widget = true
            }
            "pref" -> app.getSharedPreferences("app_prefs", 0).edit().putBoolean(arg.substringBefore('='), arg.substringAfter('=').toBoolean()).commit()
            "push" -> push(app, arg.split('&').associate { it.substringBefore('=') to it.substringAfter('=') }).forEach {
                val tap = shadowOf(it.contentIntent).savedIntent
                println("--- notification on ${it.channelId}: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)} / ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}\n    tap: $tap data=${tap.data} ${extras(tap.extras)}")
            }.also { println("--- channels: " + app.getSystemService(NotificationManager::class.java).notificationChannels.map(NotificationChannel::getId)) }
            "net" -> network(app, arg.substringBefore('='), arg.substringAfter('=', ""))
            "pull" -> (find(arg) as SwipeRefreshLayout).let { v ->
                listOf(0, 2, 2, 2, 1).forEachIndexed { i, action -> v.dispatchTouchEvent(MotionEvent.obtain(0, 20L * i, action, v.width / 2f, 10f + 300f * i, 0)) }
                // The widget calls its listener when its spinner's animation ends, which needs frames that Robolectric does not draw.
                if (v.isRefreshing) (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(v) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            }
            "away" -> stack.last().pause().stop().restart().resume()
            "permission" -> shadowOf(activity).lastRequestedPermission?.let { asked ->
                if (arg == "allow") shadowOf(app).grantPermissions(*asked.requestedPermissions)
                val answer = if (arg == "allow") PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED
                val result = Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked.requestedPermissions)
                    .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", IntArray(asked.requestedPermissions.size) { answer })
                shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", asked.requestCode, Activity.RESULT_OK, result)
            }
            "work" -> WorkManager.getInstance(app).getWorkInfosForUniqueWork(arg).get().filter { it.state == WorkInfo.State.ENQUEUED }
                .flatMap { it.tags }.mapNotNull { runCatching { Class.forName(it).asSubclass(ListenableWorker::class.java) }.getOrNull() }
                .ifEmpty { println("--- no work $arg is enqueued"); emptyList() }
                .forEach { WorkManager.getInstance(app).enqueue(OneTimeWorkRequest.Builder(it).build()) }
            else -> error("unknown step $kind")
        }
        if (kind != "wait") settle(1500)
    }

    private fun click(target: String) {
        var view = find(target) ?: error("nothing to click: $target")
        // As a finger would, a tap on a label lands on the clickable row around it.
        while (!view.isClickable && view.parent is ViewGroup && view.parent !is AdapterView<*>) view = view.parent as View
        val list = view.parent as? AdapterView<*>
        if (list != null) {
            val position = list.getPositionForView(view)
            list.performItemClick(view, position, list.getItemIdAtPosition(position))
        } else {
            view.performClick()
        }
    }

    /** Runs the main looper and lets background threads work for [millis] of real time. */
    private fun settle(millis: Long) {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            followIntents()
            Thread.sleep(20)
        }
    }

    /** Starts the app's own activities that were asked for; reports the others. */
    private fun followIntents() {
        while (stack.isNotEmpty() && activity.isFinishing) {
            val finished = stack.removeLast()
            finished.pause().stop().destroy()
            if (stack.isNotEmpty()) stack.last().restart().resume()
        }
        // Read from the app, not the top screen: a tab switch starts the next screen, then finishes.
        val next = shadowOf(app).nextStartedActivity ?: return
        if (next.component?.packageName == app.packageName) {
            stack.lastOrNull()?.pause()
            open(next)
        } else {
            println("--> the app asks the system to open: $next ${extras(next.extras)}")
        }
    }

    private fun extras(e: Bundle?) = e?.let { e.keySet().associateWith { e.get(it).let { v -> if (v is Array<*>) v.toList() else v } } } ?: ""

    companion object {
        /** Does the messaging host's part: creates the service that the manifest's MESSAGING_EVENT filter
         *  names and hands it the message; returns the notifications the platform then holds. */
        @Suppress("UNCHECKED_CAST")
        fun push(app: Application, data: Map<String, String>): List<Notification> {
            val found = app.packageManager.queryIntentServices(Intent("com.google.firebase.MESSAGING_EVENT").setPackage(app.packageName), 0)
            val type = Class.forName(found.single().serviceInfo.name) as Class<FirebaseMessagingService>
            Robolectric.buildService(type).create().get().onMessageReceived(RemoteMessage.Builder("sender@fcm.googleapis.com").setData(data).build())
            return shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
        }

        /** Sets the network that Robolectric's shadows report (see net: above). */
        fun network(app: Application, types: String, name: String) {
            val cm = app.getSystemService(ConnectivityManager::class.java)
            val transports = types.split('+').mapNotNull { mapOf("cellular" to 0, "wifi" to 1, "ethernet" to 3, "vpn" to 4)[it] }
            shadowOf(cm).setDefaultNetworkActive(transports.isNotEmpty())
            cm.activeNetwork?.let { net -> shadowOf(cm).setNetworkCapabilities(net, ShadowNetworkCapabilities.newInstance().also { caps -> transports.forEach { shadowOf(caps).addTransportType(it) } }) }
            shadowOf(app.getSystemService(WifiManager::class.java)).setConnectionInfo(ShadowWifiInfo.newInstance().also { shadowOf(it).setSSID(name) })
            shadowOf(app.getSystemService(TelephonyManager::class.java)).setNetworkOperatorName(name)
        }
    }

    // Only the top screen's dialogs, the top one last: a finished screen's dialog goes with its window.
    private fun dialogs() = ShadowDialog.getShownDialogs().filter { dialog ->
        dialog.isShowing && generateSequence(dialog.context) { (it as? ContextWrapper)?.baseContext }.any { it === activity }
    }

    private fun windows(): List<View> = listOf(activity.window.decorView) + dialogs().map { it.window!!.decorView }

    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    private fun find(name: String): View? {
        val id = id(name)
        for (root in windows().reversed()) {
            val view = if (id != 0) root.findViewById<View>(id) else null
            if (view != null) return view
            all(root).firstOrNull {
                it.isShown && ((it as? TextView)?.text?.toString() ?: it.contentDescription?.toString()) == name ||
                    it is EditText && it.isShown && it.hint?.toString() == name
            }?.let { return it }
        }
        return null
    }

    private fun <T : View> find(type: Class<T>): T? =
        windows().flatMap { all(it) }.filterIsInstance(type).firstOrNull { it.isShown }

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    private fun show(step: String) {
        if (stack.isEmpty()) return println("=== no screen left after \"$step\"")
        println("=== ${activity.javaClass.simpleName} after \"$step\"")
        windows().forEachIndexed { index, root ->
            if (index > 0) println("--- dialog")
            all(root).filter { it is TextView && it.isShown && it.text.isNotBlank() }.forEach {
                val name = if (it.id > 0) runCatching { app.resources.getResourceEntryName(it.id) }.getOrNull() else null
                println((if (name != null) "[$name] " else "") + (it as TextView).text.toString().replace("\n", "\n    "))
            }
        }
        // Widget 1 as the home screen holds it: its visible texts, then drawn at the screen's width.
        val widgetView = if (widget) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(1) else null
        if (widgetView != null) {
            println("--- widget 1")
            all(widgetView).filter { v -> v is TextView && v.text.isNotBlank() && generateSequence<View>(v) { it.parent as? View }.all { it.visibility == View.VISIBLE } }
                .forEach { println((if (it.id > 0) "[${app.resources.getResourceEntryName(it.id)}] " else "") + (it as TextView).text) }
            widgetView.measure(View.MeasureSpec.makeMeasureSpec(activity.window.decorView.width, View.MeasureSpec.EXACTLY), 0)
            widgetView.layout(0, 0, widgetView.measuredWidth, widgetView.measuredHeight)
            val bitmap = Bitmap.createBitmap(widgetView.width, widgetView.height, Bitmap.Config.ARGB_8888)
            widgetView.draw(Canvas(bitmap))
            val file = File(out, "%02d-widget.png".format(shot))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("--- drawn to $file")
        }
        ShadowToast.getTextOfLatestToast()?.let { println("--- toast: $it") }
        ShadowToast.reset()
        // Those of a push step were printed by it.
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.filter { notified.add(it) && !step.startsWith("push:") }.forEach {
            println("--- notification: ${it.extras.getCharSequence(Notification.EXTRA_TITLE)}: ${it.extras.getCharSequence(Notification.EXTRA_TEXT)}")
        }
        runCatching { WorkManager.getInstance(app).getWorkInfos(WorkQuery.fromStates(*WorkInfo.State.values())).get() }.getOrNull()
            ?.filter { it.periodicityInfo != null || !it.state.isFinished }
            ?.forEach { println("--- work: ${it.tags.joinToString { t -> t.substringAfterLast('.') }} ${it.state}" + (it.periodicityInfo?.let { p -> ", every ${p.repeatIntervalMillis / 60_000} min" } ?: "")) }
        windows().forEachIndexed { index, root ->
            val file = File(out, "%02d%s.png".format(shot, if (index > 0) "-dialog$index" else ""))
            val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
            root.draw(Canvas(bitmap))
            file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("--- drawn to $file")
        }
        shot++
    }
}
