/*
 * Plays a script against the app, taking the part of the Dart side and the user. play launches
 * MainActivity from its launcher intent, listens for calls the app sends to Dart, then runs each
 * script line through step followed by Host.settle. A failing line prints an error, and the run
 * goes on with the next line. Maps sent to Dart fill seen, and call uses it to resolve $key in
 * arguments before converting the JSON to Dart values. Views are found through the shown windows,
 * by text, by content description or by type.
 */
package com.prirerel.mobile

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.overlay2.ScrollingTextView
import app.overlay2.StatusIndicatorView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodChannel
import org.json.JSONArray
import org.json.JSONObject
import org.json.JSONTokener
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowSettings
import java.io.File

/**
 * The start: launches MainActivity as Android does and plays a script (-Dscript=file, by default
 * examples/sample.txt) as Flutter's Dart side and the user. README.md lists the lines. Its name
 * keeps it out of the default test run.
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    /**
     * Channel names without a slash get this prefix, and printed channels have it stripped.
     */
    private val prefix = "com.prirerel.mobile/"
    private val app = RuntimeEnvironment.getApplication()
    private val host = Host(app)
    private lateinit var controller: ActivityController<MainActivity>
    private lateinit var messenger: BinaryMessenger

    // The last value of each key in the maps that the app sent to Dart, for $key in arguments.
    private val seen = HashMap<String, Any?>()

    @Test
    fun play() {
        val script = File(System.getProperty("script") ?: "examples/sample.txt")
        val launch = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        println("launch ${launch.component!!.className}")
        // Only create runs here, so calls the app sends to Dart during create reach sentToDart but
        // never the listener.
        controller = Robolectric.buildActivity(MainActivity::class.java, launch).create()
        messenger = controller.get().flutterEngine.dartExecutor.binaryMessenger
        messenger.listener = BinaryMessenger.Listener { channel, call ->
            (call.arguments as? Map<*, *>)?.forEach { (k, v) -> seen[k.toString()] = v }
            println("dart <- ${channel.removePrefix(prefix)} ${call.method} ${json(call.arguments)}")
        }
        // Resuming and making the activity visible attaches its window, so shownWindows finds it.
        controller.start().postCreate(null).resume().visible()
        host.settle()
        for (raw in script.readLines()) {
            val line = raw.trim()
            // Blank lines and lines starting with # are skipped.
            if (line.isEmpty() || line.startsWith("#")) continue
            println("> $line")
            try {
                step(line)
                // Host.settle is skipped for a line that throws.
                host.settle()
            } catch (e: Throwable) {
                println("error: ${e.message ?: e.javaClass.simpleName}")
            }
        }
    }

    private fun step(line: String) {
        // "wait 300" gives command wait and rest 300; a line without a space gives an empty rest.
        val command = line.substringBefore(' ')
        val rest = line.substringAfter(' ', "").trim()
        when (command) {
            "call" -> {
                // The limit of 3 keeps JSON with spaces whole, so `call keepalive start {"title":
                // "A"}` gives keepalive, start and the full object.
                val words = rest.split(Regex("\\s+"), 3)
                require(words.size >= 2) { "call <channel> <method> [json arguments]" }
                call(words[0], words[1], words.getOrNull(2))
            }
            "intent" -> {
                val words = rest.split(Regex("\\s+"))
                // Checked on rest, because splitting an empty string still yields one empty word.
                require(rest.isNotEmpty()) { "intent <uri> [key=value ...]" }
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(words[0])).setClass(app, MainActivity::class.java)
                for (extra in words.drop(1)) {
                    require('=' in extra) { "not key=value: $extra" }
                    // Values stay strings, and "a=b=c" gives key a with value b=c.
                    intent.putExtra(extra.substringBefore('='), extra.substringAfter('='))
                }
                // Delivered to the running activity, the way a new link reaches it.
                controller.newIntent(intent)
            }
            "grant" -> when (rest) {
                "overlay" -> ShadowSettings.setCanDrawOverlays(true)
                "notifications" -> shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
                else -> throw IllegalArgumentException("grant overlay | grant notifications")
            }
            "click" -> {
                val view = if (rest == "bubble") {
                    shown().filterIsInstance<StatusIndicatorView>().firstOrNull() ?: error("no bubble shown")
                } else {
                    // Matches one whole text of a view, not a part of it.
                    shown().firstOrNull { rest in texts(it) } ?: error("nothing shown says '$rest'")
                }
                (generateSequence(view) { it.parent as? View }.firstOrNull { it.isClickable } ?: view).performClick()
            }
            "type" -> (shown().filterIsInstance<EditText>().firstOrNull() ?: error("no input field shown")).append(rest)
            "back" -> {
                // The first shown window that holds an EditText receives the key.
                val root = shownWindows().firstOrNull { r -> shownViews(r).any { it is EditText } } ?: error("no input window shown")
                for (action in listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP)) {
                    // As ViewRootImpl does: the pre-IME stage first (onKeyPreIme), then the views.
                    val event = KeyEvent(action, KeyEvent.KEYCODE_BACK)
                    // Down and then up; views get an event only if the pre-IME stage did not
                    // consume it.
                    if (!root.dispatchKeyEventPreIme(event)) root.dispatchKeyEvent(event)
                }
            }
            "screen" -> for (root in shownWindows()) {
                // Newlines are escaped, so each window prints on one line.
                println("window ${root.javaClass.simpleName}: " + shownViews(root).flatMap { texts(it) }.joinToString(" | ").replace("\n", "\\n"))
            }
            "wait" -> host.advance(rest.toLong())
            "resume" -> controller.pause().resume()
            "trim" -> controller.get().onTrimMemory(rest.toInt())
            else -> throw IllegalArgumentException("not understood: $line")
        }
    }

    /** Calls a method as Dart does and prints the reply, waiting up to 5 s for a late one. */
    private fun call(channel: String, method: String, arguments: String?) {
        val args = arguments?.let {
            // With roomId 7 in seen, $roomId becomes 7; an unseen key becomes null.
            val text = Regex("\\$(\\w+)").replace(it) { m -> json(seen[m.groupValues[1]]) }
            // Only the first JSON value in the text is parsed.
            dart(JSONTokener(text).nextValue())
        }
        var reply: String? = null
        messenger.call(if ('/' in channel) channel else prefix + channel, method, args, object : MethodChannel.Result {
            override fun success(result: Any?) { reply = "reply ${json(result)}" }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
                reply = "reply error $errorCode: $errorMessage"
            }
            override fun notImplemented() { reply = "reply not implemented" }
        })
        // Replies given at once are already set after this.
        host.settle()
        var waited = 0
        // At most 100 rounds; each sleeps 20 ms of real time for background threads, then moves
        // looper time 50 ms.
        while (reply == null && waited < 5000) {
            Thread.sleep(20) // a reply from a background thread
            host.advance(50)
            waited += 50
        }
        println(reply ?: "error: no reply in 5 s")
    }

    private fun shown() = shownWindows().flatMap { shownViews(it) }

    /**
     * A view's texts, its text and content description, with empty and repeated ones dropped.
     */
    private fun texts(view: View): List<String> =
        listOfNotNull((view as? TextView)?.text, (view as? ScrollingTextView)?.text, view.contentDescription)
            .map { it.toString() }.filter { it.isNotEmpty() }.distinct()

    /** JSON as Dart's values: Map, List, Int/Long/Double/Boolean/String. */
    private fun dart(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { dart(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { dart(value.get(it)) }
        // JSON null becomes Kotlin null, so map values and list items can be null.
        JSONObject.NULL -> null
        else -> value
    }

    /**
     * Prints values as JSON; map keys are printed as strings, and other objects are quoted through
     * toString with escaped slashes restored, so URIs stay readable.
     */
    private fun json(value: Any?): String = when (value) {
        null -> "null"
        is Boolean, is Number -> value.toString()
        is Map<*, *> -> value.entries.joinToString(",", "{", "}") { json(it.key.toString()) + ":" + json(it.value) }
        is Iterable<*> -> value.joinToString(",", "[", "]") { json(it) }
        is Array<*> -> json(value.toList())
        else -> JSONObject.quote(value.toString()).replace("\\/", "/")
    }
}
