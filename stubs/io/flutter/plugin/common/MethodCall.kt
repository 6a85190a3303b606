// Stand-in for the Flutter engine, which no registry serves here: only the members that the app calls.
package io.flutter.plugin.common

class MethodCall(val method: String, val arguments: Any?) {

    /** The named value of a map of arguments; null when there are none. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?
}
