package com.valbevo.taxi.passenger

/**
 * The answer of PayTask.payV2, read from its result map.
 */
class AlipayResult(rawResult: Map<String, *>) {
    val resultStatus: String = rawResult["resultStatus"]?.toString() ?: ""
    val resultInfo: String = rawResult["result"]?.toString() ?: ""
}
