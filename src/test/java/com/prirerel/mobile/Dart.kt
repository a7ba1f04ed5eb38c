package com.prirerel.mobile

import android.os.Looper
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Shadows.shadowOf

/** One answer to a method call, as Dart receives it. */
class Reply : MethodChannel.Result {
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var notImplemented = false

    override fun success(result: Any?) {
        answered = true
        value = result
    }

    override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
        answered = true
        this.errorCode = errorCode
    }

    override fun notImplemented() {
        answered = true
        notImplemented = true
    }
}

/** Calls a method as Dart does, without running the main looper: the answer may come later. */
fun MainActivity.callLater(channel: String, method: String, arguments: Any? = null): Reply {
    val reply = Reply()
    flutterEngine.dartExecutor.binaryMessenger.call("com.prirerel.mobile/$channel", method, arguments, reply)
    return reply
}

/** Calls a method as Dart does and runs the main looper until the call is answered. */
fun MainActivity.call(channel: String, method: String, arguments: Any? = null): Reply =
    callLater(channel, method, arguments).also { shadowOf(Looper.getMainLooper()).idle() }

/** The methods that the app invoked on Dart on a channel, as "method=arguments". */
fun MainActivity.sentToDart(channel: String): List<String> {
    shadowOf(Looper.getMainLooper()).idle()
    return flutterEngine.dartExecutor.binaryMessenger.sentToDart
        .filter { it.key == "com.prirerel.mobile/$channel" }
        .map { "${it.value.method}=${it.value.arguments}" }
}
