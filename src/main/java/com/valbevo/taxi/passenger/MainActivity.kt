/*
 * Hosts the Flutter UI and serves one method channel through which Dart asks for native work:
 * window flag changes, Alipay and WeChat payment, app and version info, APK install, app-store
 * launching, a heads-up notification and the device IPv4 address. configureFlutterEngine creates
 * the channel, stores it in the companion and in FlutterPlugin.channel, then dispatches each
 * incoming call by its method name. Alipay runs on a worker thread and posts its result to
 * PayResultHandler, which turns the status code into an "alipay" or "alipayfailed" call back into
 * Dart. WeChat outcomes come back through invokePay and invokePayFailed, which need
 * configureFlutterEngine to have run first.
 */
package com.valbevo.taxi.passenger

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.TextUtils
import android.util.Log
import android.view.WindowManager
import android.widget.Toast

import androidx.core.content.FileProvider

import com.alipay.sdk.app.PayTask
import com.valbevo.taxi.passenger.pay.WxPayBean
import com.valbevo.taxi.passenger.wxapi.wxpay.WxPayHelper

import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

import java.io.File
import java.lang.ref.WeakReference
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.SocketException

class MainActivity : FlutterActivity() {

    companion object {
        /**
         * The Dart side must open a MethodChannel with exactly this name, or none of the calls
         * below reach this activity.
         */
        private val channelName = "com.taxi.common/plugin"

        fun getChannelName(): String {
            return channelName
        }

        /**
         * Shared by every instance through the companion; each engine configuration overwrites it,
         * and calling invokePay or invokePayFailed before the first configureFlutterEngine throws
         * UninitializedPropertyAccessException.
         */
        private lateinit var channel: MethodChannel

        /**
         * 在[MainActivity]收到微信支付回调时调用此方法，通知Flutter支付成功
         */
        fun invokePay() {
            // The name "wxpay" is used in both directions: Dart sends it to start a payment, and
            // native code sends it back to report success.
            channel.invokeMethod("wxpay", null)
        }

        /**
         * 在[MainActivity]收到微信支付回调时调用此方法，通知Flutter支付失败
         */
        fun invokePayFailed(msg: String) {
            channel.invokeMethod("wxpayfailed", msg)
        }
    }

    /**
     * Returns silently when the file is missing, so the caller gets no signal that nothing was
     * installed.
     */
    private fun installApk(ctx: Context, path: String) {
        val apkFile = File(path)
        if (!apkFile.exists()) {
            return
        }
        val intent = Intent(Intent.ACTION_VIEW)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Log.d("update", apkFile.path)
            val contentUri =
                FileProvider.getUriForFile(ctx, packageName + ".fileProvider", apkFile)
            // setFlags replaces all flags on the intent, so the read grant has to be added after
            // it, not before.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Without this grant the package installer cannot read the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
            intent.setDataAndType(
                contentUri,
                "application/vnd.android.package-archive"
            )
            ctx.startActivity(intent)
        } else {
            intent.setDataAndType(
                Uri.fromFile(apkFile),
                "application/vnd.android.package-archive"
            )
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            ctx.startActivity(intent)
        }
    }

    /**
     * Created together with the activity, so the no-argument Handler binds to the looper of the
     * thread that constructs it, which is the main thread.
     */
    private val payHandler = PayResultHandler(this)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        channel = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            channelName
        )
        // The pay handler reaches Dart through this nullable copy rather than the lateinit field.
        FlutterPlugin.channel = channel
        channel.setMethodCallHandler { methodCall, result ->
            if (methodCall.method == "launch") {
                // The attributes are reassigned rather than only modified in place, so the window
                // applies the cleared FLAG_FULLSCREEN bit.
                activity.window.attributes = activity.window.attributes.apply {
                    flags = flags and WindowManager.LayoutParams.FLAG_FULLSCREEN.inv()
                }
                activity.window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                result.success(null)
            } else if (methodCall.method == "alipay") {
                // A missing "tradeurl" is passed on as an empty string, so the SDK still receives
                // a call.
                val tradeUrl = methodCall.argument<String>("tradeurl") ?: ""
                // payV2 blocks until the payment flow ends, so it runs on a new thread and hands
                // its result map to payHandler for main-thread processing.
                val payRunnable = Runnable {
                    val alipay = PayTask(activity)
                    val result = alipay.payV2(tradeUrl, true)
                    val msg = Message().apply {
                        what = FlutterPlugin.SDK_PAY_FLAG
                        obj = result
                    }
                    payHandler.sendMessage(msg);

                }
                val payThread = Thread(payRunnable)
                payThread.start()
                // Replies at once, before payment finishes; the real outcome arrives later as a
                // separate invokeMethod from PayResultHandler.
                result.success(null)
            } else if (methodCall.method == "wxpay") {
                val appId = methodCall.argument<String>("appid") ?: ""
                val nonceStr = methodCall.argument<String>("noncestr") ?: ""
                val partnerId = methodCall.argument<String>("partnerid") ?: ""
                val pkg = methodCall.argument<String>("pkg") ?: ""
                val prepayId = methodCall.argument<String>("prepayid") ?: ""
                val retCode = methodCall.argument<String>("retcode") ?: ""
                val retMsg = methodCall.argument<String>("retmsg") ?: ""
                val sign = methodCall.argument<String>("sign") ?: ""
                val timeStamp = methodCall.argument<String>("timestamp") ?: ""
                val wxpay = WxPayHelper(activity)
                // Every missing argument becomes an empty string here rather than a failed reply.
                val bean = WxPayBean(
                    noncestr = nonceStr,
                    pkg = pkg,
                    partnerid = partnerId,
                    prepayid = prepayId,
                    sign = sign,
                    timestamp = timeStamp
                )
                wxpay.pay(bean)
                result.success(null)
            } else if (methodCall.method == "getAppInfo") {
                // Called with this, so the null check in getAppInfo never skips the reply on this
                // path.
                getAppInfo(this, result);
            } else if (methodCall.method == "getApkDownloadPath") {
                result.success(externalCacheDir!!.absolutePath)
            } else if (methodCall.method == "install") {
                val p = methodCall.argument<String>("path")
                Log.d("app", "开始安装$p")
                // A null path still gets a success reply, and installApk also returns quietly for
                // a missing file, so success does not mean an install started.
                if (p != null) {
                    installApk(this, p)
                }
                result.success(null)
            } else if (methodCall.method == "getInstallMarket") {
                result.success(getInstallMarket(methodCall.argument("packages")))
            } else if (methodCall.method == "toMarket") {
                val marketPackageName = methodCall.argument<String>("marketPackageName")
                val marketClassName = methodCall.argument<String>("marketClassName")
                toMarket(this, marketPackageName, marketClassName)
                result.success(null)
            } else if (methodCall.method == "localNotification") {
                // The title and message are fixed; the call ignores any arguments Dart sends.
                var bundle = Bundle()


                bundle.putString(NotifyUtils.NOTIFY_TITLE_KEY, "司机已接单")
                bundle.putString(NotifyUtils.NOTIFY_MESSAGE_KEY, "请您准时到达上车地点")
                NotifyUtils.showChannelHeadsUpNotification(this, bundle)
                result.success(null)
            } else if (methodCall.method == "canacelNotification") {
                NotifyUtils.cancelNotification(this)
                result.success(null)
            } else if (methodCall.method == "ipAddress") {
                result.success(findLocalIp(this))
            } else {
                result.notImplemented()
            }
        }
    }

    private fun findLocalIp(applicationContext: Context?): String? {
        if (applicationContext == null)
            return "127.0.0.1"
        try {
            val en = NetworkInterface.getNetworkInterfaces();
            while (en.hasMoreElements()) {
                val ni = en.nextElement();
                val ips = ni.getInetAddresses();
                while (ips.hasMoreElements()) {
                    val ia = ips.nextElement();
                    if (!ia.isLoopbackAddress() && ia is Inet4Address) {
                        return ia.hostAddress.toString();
                    }
                }
            }
        } catch (e: SocketException) {
            e.printStackTrace();
        }
        return null;
    }


    /**
     * 在应用商店打开本应用的详情页面
     */
    fun openMarketDetails(context: Context) {
        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0);
            val uri = Uri.parse("market://details?id=" + packageInfo.packageName);
            val intent = Intent(Intent.ACTION_VIEW, uri);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent);
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace();
            Toast.makeText(context, "您的手机没有安装应用商店", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * With a null context it returns without replying, leaving the Dart call unanswered.
     */
    fun getAppInfo(context: Context?, result: MethodChannel.Result) {
        if (context == null)
            return;
        var packageInfo = context.packageManager.getPackageInfo(context.packageName, 0);
        val maps = HashMap<String, String>()
        maps.put("packageName", packageInfo.packageName)
        maps.put("versionName", packageInfo.versionName)
        // versionCode is stringified so the reply is a map of three string values.
        maps.put("versionCode", "${packageInfo.versionCode}")
        result.success(maps)
    }

    /**
     * 从给定的包名中筛选出设备上已安装的应用市场
     */
    fun getInstallMarket(list: List<String>?): List<String> {
        // Keeps the order of the given list, keeps duplicates, and yields an empty list for a null
        // argument.
        val lst = mutableListOf<String>()
        if (list != null) {
            for (i in list.indices) {
                if (isPackageExist(this, list[i]))
                    lst.add(list[i])
            }
        }
        return lst
    }

    /**
     * 启动应用商店下载应用 app自身
     */
    public fun toMarket(context: Context, marketPackageName: String?, marketClassName: String?) {
        // Either name being null shows the toast and returns without opening anything.
        if (marketClassName == null || marketPackageName == null) {
            Toast.makeText(context, "您的手机没有安装应用商店(" + marketPackageName + ")", Toast.LENGTH_SHORT).show();
            return
        }

        try {
            val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0);
            val uri = Uri.parse("market://details?id=" + packageInfo.packageName);
            val intent = Intent(Intent.ACTION_VIEW, uri);
            // Empty names leave an implicit intent that any market handler may resolve; otherwise
            // the intent is pinned to the given component, and a wrong component ends in the catch
            // below.
            if (marketPackageName.isEmpty() || marketClassName.isEmpty()) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            } else {
                intent.setClassName(marketPackageName, marketClassName);
            }
            context.startActivity(intent);
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace();
            Toast.makeText(context, "您的手机没有安装应用商店($marketPackageName)", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * @param context 上下文
     * @param packageName 包名
     * @return true表示指定类型应用存在
     */
    fun isPackageExist(context: Context, packageName: String?): Boolean {
        // Reports true when querying activities for an intent restricted to the given package
        // returns at least one entry.
        val packageManager = context.packageManager;
        val intent = Intent().setPackage(packageName);
        val resolveInfo =
            packageManager.queryIntentActivities(intent, PackageManager.GET_INTENT_FILTERS)
        return resolveInfo != null && resolveInfo.size >= 1;
    }

    /**
     * Holds the activity only weakly, so a pending payment message does not keep a finished
     * activity alive; when it is gone, the message is dropped.
     */
    class PayResultHandler(activity: MainActivity) : Handler() {

        private val activityRef = WeakReference(activity)
        override fun handleMessage(msg: Message) {
            val mainActivity = activityRef.get()
            if (mainActivity != null) {
                when (msg.what) {
                    FlutterPlugin.SDK_PAY_FLAG -> {
                        @Suppress("UNCHECKED_CAST")
                        val payResult = AlipayResult(msg.obj as? Map<String, Any> ?: return)
                        val resultInfo: String = payResult.resultInfo
                        val resultStatus: String = payResult.resultStatus
                        // 判断resultStatus 为9000则代表支付成功
                        when {
                            // Each known status code maps to one reply: "9000" sends "alipay",
                            // while "4000", "5000", "6001", "6002" and "8000" each send
                            // "alipayfailed" with their own message; any other code falls to the
                            // generic failure message.
                            TextUtils.equals(
                                resultStatus,
                                "9000"
                            ) -> {
                                FlutterPlugin.channel?.invokeMethod("alipay", null)
                            }
                            TextUtils.equals(
                                resultStatus,
                                "4000"
                            ) -> {
                                FlutterPlugin.channel?.invokeMethod("alipayfailed", "订单支付失败")
                            }
                            TextUtils.equals(
                                resultStatus,
                                "5000"
                            ) -> {
                                FlutterPlugin.channel?.invokeMethod("alipayfailed", "重复请求")
                            }
                            TextUtils.equals(
                                resultStatus,
                                "6001"
                            ) -> {
                                FlutterPlugin.channel?.invokeMethod("alipayfailed", "用户中途取消")
                            }
                            TextUtils.equals(
                                resultStatus,
                                "6002"
                            ) -> {
                                FlutterPlugin.channel?.invokeMethod("alipayfailed", "网络连接出错")
                            }
                            TextUtils.equals(
                                resultStatus,
                                "8000"
                            ) -> {
                                FlutterPlugin.channel?.invokeMethod("alipayfailed", "支付结果确认中")
                            }
                            else -> {/*当resultStatus为非9000、4000、5000、6001、6002、8000时，代表支付失败*/

                                FlutterPlugin.channel?.invokeMethod("alipayfailed", "支付失败")
                            }
                        }
                    }
                    // Shows msg.obj as a toast; no code in this activity sends this flag.
                    FlutterPlugin.SDK_CHECK_FLAG -> {
                        Toast.makeText(
                            mainActivity.activity, "检查结果为：" + msg.obj,
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }
            }
        }
    }
}
