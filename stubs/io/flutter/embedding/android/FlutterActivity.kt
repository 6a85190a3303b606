// Stand-in for the Flutter engine, which no registry serves here: only the members that the app calls.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import io.flutter.embedding.engine.FlutterEngine

/**
 * Creates its engine in onCreate and hands it to configureFlutterEngine, as the engine does.
 */
open class FlutterActivity : Activity() {

    var flutterEngine: FlutterEngine? = null
        private set

    val activity: Activity
        get() = this

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        flutterEngine = FlutterEngine().also { configureFlutterEngine(it) }
    }

    open fun configureFlutterEngine(flutterEngine: FlutterEngine) {
    }
}
