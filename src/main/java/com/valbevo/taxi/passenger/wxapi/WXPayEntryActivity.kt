/*
 * Receives WeChat's pay answer. onCreate builds the IWXAPI for Constants.APPID and passes the
 * starting intent to handleIntent, which calls back onResp. onNewIntent does the same for a later
 * intent while the activity is still alive. onResp forwards only pay answers to MainActivity:
 * errCode 0 goes as success, and any other code goes with its error text. It then finishes the
 * activity.
 */
package com.valbevo.taxi.passenger.wxapi

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import com.valbevo.taxi.passenger.Constants
import com.valbevo.taxi.passenger.MainActivity

/**
 * WeChat answers a pay request by starting this activity; the answer goes on to Flutter through
 * [MainActivity].
 */
class WXPayEntryActivity : Activity(), IWXAPIEventHandler {

    /**
     * Set in onCreate; onNewIntent relies on onCreate having run first.
     */
    private lateinit var api: IWXAPI

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        api = WXAPIFactory.createWXAPI(this, Constants.APPID)
        api.handleIntent(intent, this)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        api.handleIntent(intent, this)
    }

    override fun onReq(req: BaseReq) {
    }

    override fun onResp(resp: BaseResp) {
        if (resp.type == ConstantsAPI.COMMAND_PAY_BY_WX) {
            if (resp.errCode == 0) {
                MainActivity.invokePay()
            } else {
                MainActivity.invokePayFailed(resp.errStr.orEmpty())
            }
        }
        finish()
    }
}
