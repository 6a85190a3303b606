/*
 * Registers FlutterPlugin through FlutterSide's v1 registrar on a plain Robolectric activity, then
 * drives it two ways: by channel calls sent as Dart would send them, and by messages handed
 * straight to its PayResultHandler. Each result is read back from the latest toast or from the
 * calls Flutter received.
 */
package com.valbevo.taxi.passenger

import android.app.Activity
import android.os.Message
import android.view.WindowManager.LayoutParams
import io.flutter.plugin.common.BinaryMessenger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class FlutterPluginTest {

    @Test
    fun registeredPluginServesLaunchAndShowsPayResults() {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val flutter = FlutterSide(BinaryMessenger())
        // The cast holds only if the activity result listener that the plugin adds is the plugin
        // itself.
        val plugin = flutter.registerFlutterPlugin(activity) as FlutterPlugin

        activity.window.addFlags(LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // launch answers success with null, so the reply is null rather than NoReply.
        assertNull(flutter.call("launch"))
        assertEquals(0, activity.window.attributes.flags and (LayoutParams.FLAG_FULLSCREEN or LayoutParams.FLAG_LAYOUT_NO_LIMITS))

        val handler = FlutterPlugin.PayResultHandler(plugin)
        fun toastFor(what: Int, obj: Any): String {
            handler.handleMessage(Message.obtain(null, what, obj))
            return ShadowToast.getTextOfLatestToast()
        }
        assertEquals("支付成功", toastFor(FlutterPlugin.SDK_PAY_FLAG, mapOf("resultStatus" to "9000")))
        assertEquals(listOf("alipay"), flutter.received.map { it.method })
        assertEquals("网络连接出错", toastFor(FlutterPlugin.SDK_PAY_FLAG, mapOf("resultStatus" to "6002")))
        assertEquals("支付失败", toastFor(FlutterPlugin.SDK_PAY_FLAG, mapOf("resultStatus" to "7000")))
        assertEquals("检查结果为：true", toastFor(FlutterPlugin.SDK_CHECK_FLAG, true))
        // Of the four messages, only status 9000 reached Flutter; the failure statuses and the
        // check flag only toast.
        assertEquals(1, flutter.received.size)

        assertEquals(FlutterSide.NotImplemented, flutter.call("whatever"))
        assertFalse(plugin.onActivityResult(1, Activity.RESULT_OK, null))
    }
}
