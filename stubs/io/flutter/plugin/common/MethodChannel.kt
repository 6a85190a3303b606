// Stand-in for the Flutter engine, which no registry serves here: only the members that the app calls.
package io.flutter.plugin.common

class MethodChannel(private val messenger: BinaryMessenger, private val name: String) {

    fun interface MethodCallHandler {
        fun onMethodCall(call: MethodCall, result: Result)
    }

    interface Result {
        fun success(result: Any?)
        fun notImplemented()
    }

    fun setMethodCallHandler(handler: MethodCallHandler?) {
        messenger.setHandler(name, handler)
    }

    fun invokeMethod(method: String, arguments: Any?) {
        messenger.dart(name, MethodCall(method, arguments))
    }
}
