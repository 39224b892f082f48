/*
 * The start command (README): starts the app as a phone would, with Robolectric as the phone and
 * the stand-ins of stubs/ running. BaseApplication comes up from the manifest, then the launcher
 * activity, or the activity named by -Dstart.activity (as `am start -n` would). The steps of
 * -Dstart.steps are then done one by one, as a user would; after each one the screen's texts are
 * printed and the screen is drawn to target/start/NN.png.
 *
 * Steps, separated by ';':
 *   click:NAME        taps the view with id NAME, else the one whose text is NAME (dialogs too)
 *   type:NAME=TEXT    types TEXT into the field with id NAME (or hint NAME, as in dialogs)
 *   menu:NAME         picks the toolbar's menu item with id NAME
 *   wait:MS           lets background work run for MS milliseconds
 *   hosts:FILE        points the host names as stubs/FILE says (hosts, hosts-whitelist, ...)
 *   back              presses Back
 *   pull:NAME         pulls the refreshable list with id NAME down with a finger
 *   away              leaves the app and comes back (the screen stops and resumes)
 */
package com.brabelio.bezsvyazi

import android.app.Activity
import android.app.Dialog
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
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
import org.robolectric.shadows.ShadowToast
import stubs.StubServer

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    private val app = RuntimeEnvironment.getApplication()
    private val stack = ArrayDeque<ActivityController<out Activity>>()
    private val out = File("target/start").apply { mkdirs() }
    private var shot = 0

    @Test
    fun start() {
        StubServer.useHosts(System.getProperty("start.hosts") ?: "hosts")
        StubServer.start()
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
            "back" -> (activity as androidx.activity.ComponentActivity).onBackPressedDispatcher.onBackPressed()
            "pull" -> (find(arg) as SwipeRefreshLayout).let { v ->
                listOf(0, 2, 2, 2, 1).forEachIndexed { i, action -> v.dispatchTouchEvent(MotionEvent.obtain(0, 20L * i, action, v.width / 2f, 10f + 300f * i, 0)) }
                // The widget calls its listener when its spinner's animation ends, which needs frames that Robolectric does not draw.
                if (v.isRefreshing) (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }.get(v) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
            }
            "away" -> stack.last().pause().stop().restart().resume()
            else -> error("unknown step $kind")
        }
        if (kind != "wait") settle(1500)
    }

    private fun click(target: String) {
        val view = find(target) ?: error("nothing to click: $target")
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
        // Asked for from the app as a whole: a screen may start another as it finishes.
        val next = shadowOf(app).nextStartedActivity ?: return
        if (next.component?.packageName == app.packageName) {
            stack.lastOrNull()?.pause()
            open(next)
        } else {
            println("--> the app asks the system to open: $next ${next.extras?.let { e -> e.keySet().associateWith { e.get(it) } } ?: ""}")
        }
    }

    private fun windows(): List<View> {
        val dialogs = ShadowDialog.getShownDialogs().filter(Dialog::isShowing).map { it.window!!.decorView }
        return listOf(activity.window.decorView) + dialogs
    }

    private fun id(name: String) = app.resources.getIdentifier(name, "id", app.packageName)

    private fun find(name: String): View? {
        val id = id(name)
        for (root in windows().reversed()) {
            val view = if (id != 0) root.findViewById<View>(id) else null
            if (view != null) return view
            all(root).firstOrNull { it is TextView && it.isShown && (it.text.toString() == name || it is EditText && it.hint?.toString() == name) }?.let { return it }
        }
        return null
    }

    private fun <T : View> find(type: Class<T>): T? =
        windows().flatMap { all(it) }.filterIsInstance(type).firstOrNull { it.isShown }

    private fun all(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { group -> (0 until group.childCount).flatMap { all(group.getChildAt(it)) } } ?: emptyList())

    private fun show(step: String) {
        println("=== ${activity.javaClass.simpleName} after \"$step\"")
        windows().forEachIndexed { index, root ->
            if (index > 0) println("--- dialog")
            all(root).filter { it is TextView && it.isShown && it.text.isNotBlank() }.forEach {
                val name = if (it.id > 0) runCatching { app.resources.getResourceEntryName(it.id) }.getOrNull() else null
                println((if (name != null) "[$name] " else "") + (it as TextView).text.toString().replace("\n", "\n    "))
            }
        }
        ShadowToast.getTextOfLatestToast()?.let { println("--- toast: $it") }
        ShadowToast.reset()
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
