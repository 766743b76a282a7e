/*
 * Plays the Dart end of the plugin's channels under Robolectric. It launches MainActivity, looks
 * up the handlers the plugin left with the engine's messenger, and drives them with MethodCalls
 * and a listening EventSink. Each call's answer lands in a Reply whose value becomes non-null once
 * answered, and progress events collect in events. send returns at once, waitFor idles the main
 * looper until a condition holds, and call joins the two.
 */
package com.brinorio.audiograb

import android.os.Looper
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.File

/** The Dart side: launches MainActivity with nativeLibraryDir at stubs/native; prints what it receives. */
class DartSide {
    val controller = Robolectric.buildActivity(MainActivity::class.java)
    val events = ArrayList<Map<*, *>>()

    init {
        // Set before setup(), which runs onCreate and so attaches the plugin.
        RuntimeEnvironment.getApplication().applicationInfo.nativeLibraryDir = File("stubs/native").absolutePath
        controller.setup()
        (handler("ytdlp_flutter/progress") as EventChannel.StreamHandler).onListen(null, object : EventChannel.EventSink {
            override fun success(event: Any?) {
                println("progress: $event")
                // Every event is taken to be a map; callers read taskId, progress and etaSeconds
                // from it.
                events.add(event as Map<*, *>)
            }
        })
    }

    /**
     * Gives null once the plugin has removed its handler, which the destroy test relies on.
     */
    fun handler(channel: String) = controller.get().flutterEngine!!.dartExecutor.handlers[channel]

    /** A reply: [success, value], [error, code, message, details] or [notImplemented]. */
    class Reply(private val method: String) : MethodChannel.Result {
        var value: List<Any?>? = null
            /**
             * Only the Result callbacks set value, and each one also prints it.
             */
            private set(reply) {
                println("$method: $reply")
                field = reply
            }

        override fun success(result: Any?) { value = listOf("success", result) }

        override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {
            value = listOf("error", errorCode, errorMessage, errorDetails)
        }

        override fun notImplemented() { value = listOf("notImplemented") }
    }

    fun send(method: String, args: Map<String, Any?> = emptyMap()) = Reply(method).also {
        (handler("ytdlp_flutter") as MethodChannel.MethodCallHandler).onMethodCall(MethodCall(method, args), it)
    }

    /** Runs the main looper, where replies and events arrive. */
    fun waitFor(done: () -> Boolean) {
        // The wait gives up with an IllegalStateException after 300 000 ms, that is five minutes.
        val end = System.currentTimeMillis() + 300_000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "no reply in time" }
            // Each pass runs everything queued on the main looper, then sleeps 10 ms so background
            // work can queue more before done() is checked again.
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    fun call(method: String, args: Map<String, Any?> = emptyMap()) = send(method, args).let { reply ->
        waitFor { reply.value != null }
        reply.value!!
    }
}
