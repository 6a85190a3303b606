/*
 * Holds the WeChat Pay application id as a compile-time constant.
 */
package com.valbevo.taxi.passenger

object Constants {
    //微信支付 appid
    const val APPID:String = "YOUR_WECHAT_APP_ID"

}
