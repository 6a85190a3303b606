package com.valbevo.taxi.passenger

import android.app.Activity
import android.os.Looper
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.PluginRegistry
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Plays the Flutter UI on the app's channel: sends calls to native code and keeps the calls that
 * native code makes back.
 */
class FlutterSide(private val messenger: BinaryMessenger) {

    object NotImplemented {
        override fun toString() = "notImplemented"
    }

    object NoReply {
        override fun toString() = "none"
    }

    val received = CopyOnWriteArrayList<MethodCall>()

    /** Called with each call that native code makes, as it comes. */
    var onReceived: (MethodCall) -> Unit = {}

    init {
        messenger.dart = { _, call ->
            received.add(call)
            onReceived(call)
        }
    }

    /** Sends a call and runs what it posts; the reply is its success value, NotImplemented or NoReply. */
    fun call(method: String, arguments: Any? = null): Any? {
        var reply: Any? = NoReply
        messenger.send(MainActivity.getChannelName(), MethodCall(method, arguments), object : MethodChannel.Result {
            override fun success(result: Any?) {
                reply = result
            }

            override fun notImplemented() {
                reply = NotImplemented
            }
        })
        shadowOf(Looper.getMainLooper()).idle()
        return reply
    }

    /** Registers FlutterPlugin as a v1 Flutter host does; returns the activity result listener it adds. */
    fun registerFlutterPlugin(activity: Activity): PluginRegistry.ActivityResultListener? {
        var added: PluginRegistry.ActivityResultListener? = null
        FlutterPlugin.registerWith(object : PluginRegistry.Registrar {
            override fun messenger() = messenger
            override fun activity() = activity
            override fun addActivityResultListener(listener: PluginRegistry.ActivityResultListener) = also { added = listener }
        })
        return added
    }

    /** Runs the main looper until done() holds, as a pay thread answers on it; false after timeoutMillis. */
    fun await(timeoutMillis: Long = 30_000, done: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMillis
        while (!done()) {
            if (System.currentTimeMillis() > end) return false
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idle()
        }
        return true
    }
}
