/*
 * Connects a Flutter method channel to native Android actions: leaving fullscreen, and starting
 * Alipay or WeChat Pay payments. registerWith must run first, because it creates the shared static
 * channel and attaches one instance as both call handler and activity-result listener. Alipay
 * payments run on a worker thread that posts the SDK's result map to PayResultHandler. That
 * handler shows a toast for each status code and calls back into Dart only on success. WeChat Pay
 * is handed straight to WxPayHelper, with no result passed back here.
 */
package com.valbevo.taxi.passenger

import android.app.Activity
import android.content.Intent
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.view.WindowManager
import android.widget.Toast
import com.alipay.sdk.app.PayTask
import com.valbevo.taxi.passenger.pay.WxPayBean
import com.valbevo.taxi.passenger.wxapi.wxpay.WxPayHelper
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.PluginRegistry
import java.lang.ref.WeakReference

class FlutterPlugin(private val activity: Activity) : MethodCallHandler, PluginRegistry.ActivityResultListener {
    /**
     * The no-argument Handler binds to the Looper of the thread that constructs the plugin, so
     * Alipay results from the worker thread are handled on that thread.
     */
    private val payHandler: PayResultHandler = PayResultHandler(this)

    companion object {
        // Shared by all instances and null until registerWith runs; PayResultHandler uses a safe
        // call on it, so callbacks made before registration are skipped.
        var channel: MethodChannel? = null

        val CHANNEL = "com.taxi.common/plugin"
        // Values of Message.what that PayResultHandler dispatches on.
        val SDK_PAY_FLAG = 1
        val SDK_CHECK_FLAG = 2

        // Calling this again replaces the shared channel, so later payment callbacks go to the
        // newest registration.
        @JvmStatic
        fun registerWith(registrar: PluginRegistry.Registrar) {
            channel = MethodChannel(registrar.messenger(), CHANNEL);
            val activity = registrar.activity()
            val instance = FlutterPlugin(activity)
            channel?.setMethodCallHandler(instance)
            registrar.addActivityResultListener(instance)
        }
    }

    /**
     * Every branch replies with success(null) at once, so the reply never carries a payment
     * outcome; an Alipay success arrives later as a separate "alipay" call from native code to
     * Dart.
     */
    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "launch" -> {
                var winparams = activity.window.attributes
                // ANDing with the inverse clears only the fullscreen bit and leaves every other
                // flag unchanged; the attributes are assigned back on the next line so the window
                // applies the change.
                winparams.flags = winparams.flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                activity.window.attributes = winparams
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                result.success(null)
            }
            "alipay" -> {
                // A missing "tradeurl" becomes an empty string and is still passed to payV2.
                var tradeUrl: String = call.argument<String>("tradeurl") ?: ""
                // payV2 blocks until the payment flow ends, so it runs on a new thread and passes
                // its result through payHandler instead of touching the UI here.
                val thread = Thread(object : Runnable {
                    override fun run() {
                        // 构造PayTask 对象
                        val alipay = PayTask(activity)
                        // 调用支付接口，获取支付结果
                        val result = alipay.payV2(tradeUrl, true)
                        val msg = Message()
                        msg.what = SDK_PAY_FLAG
                        msg.obj = result
                        payHandler.sendMessage(msg)
                    }
                })
                thread.start()
                result.success(null)
            }
            "wxpay" -> {
                // Each argument falls back to an empty string when Dart omits it.
                val appid: String = call.argument<String>("appid") ?: ""
                val noncestr: String = call.argument<String>("noncestr") ?: ""
                val partnerid: String = call.argument<String>("partnerid") ?: ""
                val pkg: String = call.argument<String>("pkg") ?: ""
                val prepayid: String = call.argument<String>("prepayid") ?: ""
                val retcode: String = call.argument<String>("retcode") ?: ""
                val retmsg: String = call.argument<String>("retmsg") ?: ""
                val sign: String = call.argument<String>("sign") ?: ""
                val timestamp: String = call.argument<String>("timestamp") ?: ""
                // WxPayBean takes its fields positionally as noncestr, pkg, partnerid, prepayid,
                // sign, timestamp, so reordering these arguments would mix up the values.
                WxPayHelper(activity).pay(WxPayBean(noncestr, pkg, partnerid, prepayid, sign, timestamp))
                result.success(null)
            }
            else -> result.notImplemented()
        }
    }

    /**
     * Returning false tells Flutter this listener did not consume the result, so other listeners
     * still receive it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        return false
    }


    /**
     * Holds the plugin only weakly, so queued messages do not keep the plugin or its activity
     * alive; a message that arrives after collection is ignored.
     */
    class PayResultHandler(plugin: FlutterPlugin) : Handler() {
        private var pluginRef: WeakReference<FlutterPlugin> = WeakReference(plugin)

        override fun handleMessage(msg: Message) {
            var plugin = pluginRef.get()
            if (plugin != null) {
                when (msg.what) {
                    SDK_PAY_FLAG -> {
                        // If msg.obj is not a Map, the message is dropped without a toast; the key
                        // and value types are not checked by this cast.
                        val payResult = AlipayResult((msg.obj as? Map<String, String>) ?: return)
                        val resultInfo: String = payResult.resultInfo
                        val resultStatus: String = payResult.resultStatus
                        // 判断resultStatus 为9000则代表支付成功
                        if (TextUtils.equals(resultStatus, "9000")) {
                            Toast.makeText(plugin.activity, "支付成功", Toast.LENGTH_SHORT).show()
                            channel?.invokeMethod("alipay", null)
                        } else if (TextUtils.equals(resultStatus, "4000")) {
                            Toast.makeText(plugin.activity, "订单支付失败", Toast.LENGTH_SHORT).show()
                        } else if (TextUtils.equals(resultStatus, "5000")) {
                            Toast.makeText(plugin.activity, "重复请求", Toast.LENGTH_SHORT).show()
                        } else if (TextUtils.equals(resultStatus, "6001")) {
                            Toast.makeText(plugin.activity, "用户中途取消", Toast.LENGTH_SHORT).show()
                        } else if (TextUtils.equals(resultStatus, "6002")) {
                            Toast.makeText(plugin.activity, "网络连接出错", Toast.LENGTH_SHORT).show()
                        } else if (TextUtils.equals(resultStatus, "8000")) {
                            Toast.makeText(plugin.activity, "支付结果确认中", Toast.LENGTH_SHORT).show()
                        } else {
                            // 其他值判断为支付失败
                            Toast.makeText(plugin.activity, "支付失败", Toast.LENGTH_SHORT).show()
                        }
                    }
                    SDK_CHECK_FLAG -> {
                        // Concatenation turns a null msg.obj into the text "null".
                        Toast.makeText(plugin.activity, "检查结果为：" + msg.obj, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        }
    }
}
