// Stand-in for the Flutter engine, which no registry serves here: only the members that the app calls.
package io.flutter.plugin.common

import android.app.Activity
import android.content.Intent

interface PluginRegistry {

    /** What a v1 Flutter host gives a plugin when it registers it. */
    interface Registrar {
        fun messenger(): BinaryMessenger
        fun activity(): Activity
        fun addActivityResultListener(listener: ActivityResultListener): Registrar
    }

    fun interface ActivityResultListener {
        fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean
    }
}
