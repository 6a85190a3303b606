/*
 * Wraps the WeChat open SDK to start either a login authorization or a payment. Both paths first
 * check that WeChat is installed and show a toast if it is not. A payment copies the bean's fields
 * into one reused PayReq, registers the app id, and then sends the request.
 */
package com.valbevo.taxi.passenger.wxapi.wxpay

import android.content.Context
import android.widget.Toast

import com.valbevo.taxi.passenger.Constants
import com.valbevo.taxi.passenger.pay.WxPayBean
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.modelpay.PayReq
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory

class WxPayHelper(val context: Context) {

    private val wxApi: IWXAPI = WXAPIFactory.createWXAPI(context, Constants.APPID, true)

    private val payReq = PayReq()

    /**
     * pay sets this just before fillPayReq runs, so the non-null assertions hold on that path.
     */
    private var payBean: WxPayBean? = null


    private fun fillPayReq() {
        // The same PayReq instance is overwritten on each payment rather than built anew.
        payReq.apply {
            appId = Constants.APPID
            partnerId = payBean!!.partnerid
            prepayId = payBean!!.prepayid
            packageValue = payBean!!.pkg
            nonceStr = payBean!!.noncestr
            timeStamp = payBean!!.timestamp
            sign = payBean!!.sign
        }
    }

    private fun sendPayRequest() {
        // The app id is registered again before each payment request is sent.
        this.wxApi.registerApp(Constants.APPID)
        this.wxApi.sendReq(this.payReq)
    }

    fun sendAuthRequest() {
        if (!wxApi.isWXAppInstalled) {
            Toast.makeText(context,"检查到您手机没有安装微信，请安装后使用该功能",Toast.LENGTH_SHORT).show()
            return
        }
        val req = SendAuth.Req().apply {
            scope = "snsapi_userinfo,snsapi_friend,snsapi_message,snsapi_contact"
            state = "none"
        }
        wxApi.sendReq(req)
    }

    fun pay(bean: WxPayBean?) {
        if(!wxApi.isWXAppInstalled){
            Toast.makeText(context,"检查到您手机没有安装微信，请安装后使用该功能",Toast.LENGTH_SHORT).show()
            return
        }

        // A null bean returns silently, with no toast, after the install check has passed.
        if(bean==null) {
            return
        }
        this.payBean = bean
        this.fillPayReq()
        this.sendPayRequest()

    }

}
