/*
 * Finds the launcher activity in the manifest, starts it and replays the call script against its
 * messenger, one line at a time. Before the loop it records window flags, toast count and
 * notification count. After each call it reports only what changed since the line before, then
 * moves those marks on, so each toast, start, notification or flag change prints once. Arguments
 * are parsed into plain maps and lists by plain(), and an install path is first copied by
 * download().
 */
package com.valbevo.taxi.passenger

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.core.app.NotificationCompat
import io.flutter.embedding.android.FlutterActivity
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.time.Duration

/**
 * The start under Robolectric: launches the app as Android does, then plays the Flutter UI with the
 * calls in the file named by -Dcalls (one a line: `method` or `method {json arguments}`), and prints
 * what comes back and what the screen shows. With -Dplugin=v1 it first registers FlutterPlugin as a
 * v1 Flutter host does.
 */
@RunWith(RobolectricTestRunner::class)
class RunApp {

    @Test
    fun run() {
        // A device that has been on for a while.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        val launch = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        val app = RuntimeEnvironment.getApplication()
        // Looks only at launcher activities of this package and takes the first; an app with none
        // fails here with an index error.
        val launcher = app.packageManager.queryIntentActivities(launch.setPackage(app.packageName), 0)[0]
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName(launcher.activityInfo.name) as Class<FlutterActivity>
        val activity = Robolectric.buildActivity(activityClass, launch).setup().get()
        println("started ${launcher.activityInfo.name}, window flags 0x${Integer.toHexString(activity.window.attributes.flags)}")
        val flutter = FlutterSide(activity.flutterEngine!!.dartExecutor.binaryMessenger)
        if (System.getProperty("plugin") == "v1") {
            flutter.registerFlutterPlugin(activity)
            println("FlutterPlugin registered")
        }
        // Prints native calls as they arrive, which for a pay may be during the looper runs of
        // await.
        flutter.onReceived = { println("  native -> Flutter: ${it.method} ${it.arguments ?: ""}") }
        val notifications = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        var flags = activity.window.attributes.flags
        var toasts = ShadowToast.shownToastCount()
        var posted = 0

        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }.filter { it.isNotEmpty() }) {
            val method = line.substringBefore(' ')
            // A line with no space has no arguments: launch gives method launch and an empty json,
            // while install followed by a JSON object splits at the first space.
            val json = line.substringAfter(' ', "").trim()
            @Suppress("UNCHECKED_CAST")
            var arguments = if (json.isEmpty()) null else plain(JSONObject(json)) as Map<String, Any?>
            if (method == "install" && arguments != null) {
                // Adding a pair to the map replaces path and keeps every other argument.
                arguments = arguments + ("path" to download(activity, arguments["path"] as String))
            }
            println("Flutter -> native: $method ${arguments ?: ""}")
            val received = flutter.received.size
            println("  reply: ${flutter.call(method, arguments)}")
            if (method == "alipay") {
                // Alipay answers from another thread, so the looper runs until a new call or toast
                // appears; after the timeout the script goes on regardless.
                flutter.await { flutter.received.size > received || ShadowToast.shownToastCount() > toasts }
            }
            if (ShadowToast.shownToastCount() > toasts) println("  toast: ${ShadowToast.getTextOfLatestToast()}")
            toasts = ShadowToast.shownToastCount()
            // Drains every start queued by this call.
            while (true) {
                val started = shadowOf(app).nextStartedActivity ?: break
                println("  activity started: ${started.action} ${started.component?.className ?: ""} data=${started.data} type=${started.type} flags=0x${Integer.toHexString(started.flags)}")
            }
            val shown = shadowOf(notifications).allNotifications
            // Only notifications past the count last seen are new.
            for (n in shown.drop(posted)) {
                println("  notification posted: channel=${n.channelId} title=${n.extras.getString(NotificationCompat.EXTRA_TITLE)} text=${n.extras.getString(NotificationCompat.EXTRA_TEXT)}")
            }
            if (shown.size < posted) println("  notifications cancelled")
            posted = shown.size
            if (activity.window.attributes.flags != flags) {
                flags = activity.window.attributes.flags
                println("  window flags now 0x${Integer.toHexString(flags)}")
            }
        }
    }

    /** The Flutter side's download: a copy of the local file in getApkDownloadPath's folder. */
    private fun download(activity: Activity, path: String): String {
        val file = File(path)
        // A path with no file passes through unchanged, so native code sees the missing file.
        if (!file.exists()) return path
        // Overwriting lets the same file name be installed again on a later line.
        return file.copyTo(File(activity.externalCacheDir, file.name), overwrite = true).path
    }

    /**
     * Converts parsed JSON recursively: objects become maps keyed in their iteration order, arrays
     * become lists and JSONObject.NULL becomes null. Strings, numbers and booleans pass through as
     * parsed.
     */
    private fun plain(value: Any?): Any? = when (value) {
        is JSONObject -> value.keys().asSequence().associateWith { plain(value.get(it)) }
        is JSONArray -> (0 until value.length()).map { plain(value.get(it)) }
        JSONObject.NULL -> null
        else -> value
    }
}
