package com.valbevo.taxi.passenger.pay

/**
 * The pagckage field is what fills PayReq.packageValue.
 */
data class WxPayBean(
    val noncestr: String,
    val pagckage: String,
    val partnerid: String,
    val prepayid: String,
    val sign: String,
    val timestamp: String
)
