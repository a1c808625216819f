package com.taptap.sdk.core

import org.json.JSONObject

/**
 * A purchase, for TapTapEvent.logPurchasedEvent.
 */
data class TapTapPurchasedEvent(
    val orderID: String?,
    val productName: String?,
    val amount: Long,
    val currencyType: String?,
    val paymentMethod: String?,
    val properties: JSONObject? = null
)
