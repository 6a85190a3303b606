package com.valbevo.taxi.passenger.pay

/**
 * The pkg field is what fills PayReq.packageValue.
 */
data class WxPayBean(
    val noncestr: String,
    val pkg: String,
    val partnerid: String,
    val prepayid: String,
    val sign: String,
    val timestamp: String
)
