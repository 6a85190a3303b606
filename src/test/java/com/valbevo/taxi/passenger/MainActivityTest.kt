/*
 * Tests MainActivity's channel through FlutterSide on the engine's own messenger. Each test sends
 * calls as Dart would, then checks the reply, the calls native code made back, toasts, started
 * activities, notifications and window flags. Stores and WeChat are faked as shadow package
 * manager entries so the calls that look for them find something. A URL factory whose connections
 * throw ConnectException leaves Alipay with no server.
 */
package com.valbevo.taxi.passenger

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import android.os.Looper
import android.os.Message
import android.view.WindowManager.LayoutParams
import androidx.core.app.NotificationCompat
import com.tencent.mm.opensdk.constants.Build
import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelpay.PayResp
import com.valbevo.taxi.passenger.wxapi.WXPayEntryActivity
import com.valbevo.taxi.passenger.wxapi.wxpay.WxPayHelper
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.ConnectException
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.URL
import java.net.URLConnection
import java.net.URLStreamHandler
import java.time.Duration
import com.tencent.mm.opensdk.channel.a.b as WeChatChecksum

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    private lateinit var activity: MainActivity
    private lateinit var flutter: FlutterSide

    @Before
    fun start() {
        // Moves the main looper's clock an hour on before the activity is built, so clock-based
        // values the app reads start well past zero.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofHours(1))
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // FlutterActivity sets flutterEngine in onCreate, so it is non-null after setup(), and
        // FlutterSide on this messenger reaches whatever handler the activity registered on the
        // channel.
        flutter = FlutterSide(activity.flutterEngine!!.dartExecutor.binaryMessenger)
    }

    /**
     * Installs a package with one activity that answers ACTION_MAIN and market: views. The view
     * filter needs CATEGORY_DEFAULT because Android adds that category to implicit intents passed
     * to startActivity; without it the market intent resolves nowhere.
     */
    private fun installStore(packageName: String, className: String) {
        val packageManager = shadowOf(activity.packageManager)
        packageManager.installPackage(PackageInfo().also { it.packageName = packageName })
        val component = ComponentName(packageName, className)
        packageManager.addActivityIfNotPresent(component)
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_MAIN))
        packageManager.addIntentFilterForActivity(component, IntentFilter(Intent.ACTION_VIEW).apply {
            addCategory(Intent.CATEGORY_DEFAULT)
            addDataScheme("market")
        })
    }

    @Test
    fun alipayFailureReachesFlutter() {
        // No Alipay server answers: every connection is refused (the factory can be set once a JVM).
        runCatching {
            // Only http and https are refused; for any other protocol the factory returns null,
            // and URL then falls back to its built-in handler.
            URL.setURLStreamHandlerFactory { protocol ->
                if (!protocol.startsWith("http")) null else object : URLStreamHandler() {
                    override fun openConnection(url: URL): URLConnection = throw ConnectException("refused: $url")
                }
            }
        }
        // The pay answers from another thread through the main looper, so await keeps idling the
        // looper until the failure call arrives, for up to 30 seconds.
        flutter.call("alipay", mapOf("tradeurl" to "app_id=1&method=alipay.trade.app.pay"))
        assertTrue(flutter.await { flutter.received.isNotEmpty() })
        assertEquals(listOf("alipayfailed" to "订单支付失败"), flutter.received.map { it.method to it.arguments })
    }

    @Test
    fun payResultHandlerSendsTheStatusToFlutter() {
        // Worked case: 9000 goes to alipay with no arguments, and 6001 and 7000 go to
        // alipayfailed, each with its own text. The plain String 9000 is no map and sends nothing,
        // which is why only three calls are expected.
        val handler = MainActivity.PayResultHandler(activity)
        for (result in listOf(mapOf("resultStatus" to "9000"), mapOf("resultStatus" to "6001"), mapOf("resultStatus" to "7000"), "9000")) {
            handler.handleMessage(Message.obtain(null, FlutterPlugin.SDK_PAY_FLAG, result))
        }
        assertEquals(
            listOf("alipay" to null, "alipayfailed" to "用户中途取消", "alipayfailed" to "支付失败"),
            flutter.received.map { it.method to it.arguments }
        )
    }

    /**
     * The toast expected whenever WeChat is not installed.
     */
    private val noWeChat = "检查到您手机没有安装微信，请安装后使用该功能"

    /** WeChat as the SDK knows it: its package, signature and pay entry. */
    private fun installWeChat() {
        // Reads the SDK's own WX_APP_SIGNATURE by reflection so the installed package carries the
        // signature the SDK compares. The meta-data names the entry class the SDK then starts,
        // which the test below expects as the started component.
        val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }
        shadowOf(activity.packageManager).installPackage(PackageInfo().also {
            it.packageName = "com.tencent.mm"
            it.signatures = arrayOf(Signature(signature.get(null) as String))
            it.applicationInfo = ApplicationInfo().apply {
                packageName = "com.tencent.mm"
                metaData = Bundle().apply { putString("com.tencent.mm.BuildInfo.OPEN_SDK_PAY_ENTRY_CLASSNAME", "com.tencent.mm.Pay") }
            }
        })
    }

    @Test
    fun wxpaySendsThePayRequestToWeChatOrToasts() {
        val order = mapOf(
            "appid" to "wx1", "noncestr" to "n1", "partnerid" to "p1", "pkg" to "Sign=WXPay", "prepayid" to "pp1",
            "retcode" to "0", "retmsg" to "ok", "sign" to "s1", "timestamp" to "1700000000"
        )
        flutter.call("wxpay", order)
        assertEquals(noWeChat, ShadowToast.getTextOfLatestToast())
        WxPayHelper(activity).sendAuthRequest()
        // Two toasts in all: the wxpay call and sendAuthRequest each toast on their own when
        // WeChat is missing.
        assertEquals(2, ShadowToast.shownToastCount())
        assertEquals(noWeChat, ShadowToast.getTextOfLatestToast())

        installWeChat()
        flutter.call("wxpay", order)
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals(ComponentName("com.tencent.mm", "com.tencent.mm.Pay"), intent.component)
        // Each order field arrives as an extra named _wxapi_payreq_ plus its name; for example,
        // the order's pkg value Sign=WXPay arrives as _wxapi_payreq_packagevalue.
        assertEquals(
            listOf("p1", "pp1", "Sign=WXPay", "n1", "1700000000", "s1"),
            listOf("partnerid", "prepayid", "packagevalue", "noncestr", "timestamp", "sign").map { intent.getStringExtra("_wxapi_payreq_$it") }
        )
    }

    @Test
    fun weChatPayAnswerReachesFlutter() {
        // Builds the intent WeChat would send: the PayResp fields in a bundle, plus content, SDK
        // version and package. A checksum made by the SDK's own function over those three values
        // lets handleIntent accept the intent as WeChat's.
        fun answer(errCode: Int, errStr: String?): Intent {
            val content = "weixin://sendresp"
            val bundle = Bundle().also { PayResp().apply { this.errCode = errCode; this.errStr = errStr }.toBundle(it) }
            return Intent(activity, WXPayEntryActivity::class.java).putExtras(bundle)
                .putExtra("wx_token_key", "com.tencent.mm.openapi.token")
                .putExtra(ConstantsAPI.CONTENT, content)
                .putExtra(ConstantsAPI.SDK_VERSION, Build.SDK_INT)
                .putExtra(ConstantsAPI.APP_PACKAGE, "com.tencent.mm")
                .putExtra(ConstantsAPI.CHECK_SUM, WeChatChecksum.a(content, Build.SDK_INT, "com.tencent.mm"))
        }
        val entry = Robolectric.buildActivity(WXPayEntryActivity::class.java, answer(0, null)).setup()
        // Finishing shows onResp ran for the first answer.
        assertTrue(entry.get().isFinishing)
        // The second answer reaches the same activity through onNewIntent. errCode -1 sends
        // wxpayfailed with errStr as its argument, after the first answer's wxpay.
        entry.newIntent(answer(-1, "签名错误"))
        assertEquals(listOf("wxpay" to null, "wxpayfailed" to "签名错误"), flutter.received.map { it.method to it.arguments })
    }

    @Test
    fun launchLeavesFullScreen() {
        activity.window.addFlags(LayoutParams.FLAG_LAYOUT_NO_LIMITS)
        // The activity starts with FLAG_FULLSCREEN set; launch must clear both it and the
        // NO_LIMITS flag added above.
        assertNotEquals(0, activity.window.attributes.flags and LayoutParams.FLAG_FULLSCREEN)
        flutter.call("launch")
        assertEquals(0, activity.window.attributes.flags and (LayoutParams.FLAG_FULLSCREEN or LayoutParams.FLAG_LAYOUT_NO_LIMITS))
    }

    @Test
    fun getAppInfoAndDownloadPath() {
        // versionCode arrives as a String, not a number.
        assertEquals(
            mapOf("packageName" to "com.valbevo.taxi.passenger", "versionName" to "1.0.0", "versionCode" to "1"),
            flutter.call("getAppInfo")
        )
        assertEquals(activity.externalCacheDir!!.absolutePath, flutter.call("getApkDownloadPath"))
    }

    @Test
    fun installOpensAnExistingApkThroughTheFileProvider() {
        val apk = File(activity.externalCacheDir, "app.apk").apply { writeText("apk") }
        flutter.call("install", mapOf("path" to apk.path))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        // A file in externalCacheDir maps to the provider's apk path segment.
        assertEquals("content://com.valbevo.taxi.passenger.fileProvider/apk/app.apk", intent.data.toString())
        assertEquals("application/vnd.android.package-archive", intent.type)
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION, intent.flags)

        // No arguments and a path to a file that does not exist both start nothing.
        flutter.call("install")
        flutter.call("install", mapOf("path" to File(activity.externalCacheDir, "none.apk").path))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun getInstallMarketKeepsTheInstalledInOrder() {
        installStore("com.store.b", "com.store.b.Main")
        installStore("com.store.a", "com.store.a.Main")
        // Only installed packages come back, in the order asked rather than install order, so
        // com.store.none drops out; no arguments gives an empty list.
        assertEquals(
            listOf("com.store.b", "com.store.a"),
            flutter.call("getInstallMarket", mapOf("packages" to listOf("com.store.b", "com.store.none", "com.store.a")))
        )
        assertEquals(emptyList<String>(), flutter.call("getInstallMarket"))
    }

    @Test
    fun toMarketOpensThisAppInTheStoreOrToasts() {
        installStore("com.store", "com.store.Details")
        // With checkActivities on, a start that no installed activity answers throws, as on a
        // device, instead of being recorded.
        shadowOf(activity.application).checkActivities(true)
        flutter.call("toMarket", mapOf("marketPackageName" to "com.store", "marketClassName" to "com.store.Details"))
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=com.valbevo.taxi.passenger", intent.data.toString())
        assertEquals(ComponentName("com.store", "com.store.Details"), intent.component)

        // Without marketClassName the call toasts even though com.store is installed.
        flutter.call("toMarket", mapOf("marketPackageName" to "com.store"))
        assertEquals("您的手机没有安装应用商店(com.store)", ShadowToast.getTextOfLatestToast())
        flutter.call("toMarket", mapOf("marketPackageName" to "com.other", "marketClassName" to "com.other.Details"))
        assertEquals("您的手机没有安装应用商店(com.other)", ShadowToast.getTextOfLatestToast())
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun openMarketDetailsOpensThisAppInAnyStoreOrToasts() {
        shadowOf(activity.application).checkActivities(true)
        // Before any store is installed the market intent resolves nowhere, so only the toast
        // appears.
        activity.openMarketDetails(activity)
        assertEquals("您的手机没有安装应用商店", ShadowToast.getTextOfLatestToast())

        installStore("com.store", "com.store.Details")
        activity.openMarketDetails(activity)
        val intent = shadowOf(activity).nextStartedActivity
        assertEquals("market://details?id=com.valbevo.taxi.passenger", intent.data.toString())
        // The start carries FLAG_ACTIVITY_NEW_TASK and no other flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.flags)
    }

    @Test
    fun localNotificationShowsTheOrderAndCancelRemovesIt() {
        val notifications = activity.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        val manager = shadowOf(notifications)
        flutter.call("localNotification")
        val notification = manager.allNotifications.single()
        assertEquals("order", notification.channelId)
        assertEquals("司机已接单", notification.extras.getString(NotificationCompat.EXTRA_TITLE))
        assertEquals("请您准时到达上车地点", notification.extras.getString(NotificationCompat.EXTRA_TEXT))
        // The order channel exists with high importance once a notification has been posted.
        assertEquals(NotificationManager.IMPORTANCE_HIGH, notifications.getNotificationChannel("order").importance)

        flutter.call("canacelNotification")
        assertEquals(0, manager.size())
    }

    @Test
    fun ipAddressIsTheFirstNonLoopbackIpv4() {
        // Works out the expected address from the test machine's own interfaces the same way: the
        // first non-loopback IPv4 address, or null when there is none. The test therefore holds on
        // any host.
        val expected = NetworkInterface.getNetworkInterfaces().asSequence()
            .flatMap { it.inetAddresses.asSequence() }
            .firstOrNull { !it.isLoopbackAddress && it is Inet4Address }?.hostAddress
        assertEquals(expected, flutter.call("ipAddress"))
    }

    @Test
    fun anUnknownMethodIsNotImplemented() {
        // The channel answers a method it does not know with notImplemented.
        assertEquals(FlutterSide.NotImplemented, flutter.call("whatever"))
    }
}
