// Stand-in for the Flutter engine, which no registry serves here: only the members that the app calls.
package io.flutter.plugin.common

/**
 * Carries method calls between native code and Dart by channel name, as plain objects (no codec).
 */
class BinaryMessenger {
    private val handlers = HashMap<String, MethodChannel.MethodCallHandler>()

    /** Whoever plays Dart receives here each call that native code makes on a channel. */
    var dart: (channel: String, call: MethodCall) -> Unit = { _, _ -> }

    internal fun setHandler(channel: String, handler: MethodChannel.MethodCallHandler?) {
        if (handler == null) handlers.remove(channel) else handlers[channel] = handler
    }

    /** A call from Dart: the handler set for the channel answers it; with none set, notImplemented. */
    fun send(channel: String, call: MethodCall, result: MethodChannel.Result) {
        handlers[channel]?.onMethodCall(call, result) ?: result.notImplemented()
    }
}
