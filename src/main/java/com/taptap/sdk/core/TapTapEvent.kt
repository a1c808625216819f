/*
 * Forwards the game's analytics calls to the single TapDB instance. Events go through trackEvent,
 * and device and user properties go through propertyOperation with an operation name and a target.
 * Both of these log an error and drop the call until TapDB has been started. Common properties
 * live in TapDB's shared map, and each trackEvent call copies them into its event.
 */
package com.taptap.sdk.core

import com.taptap.sdk.db.TapDB
import com.taptap.sdk.db.putAll
import org.json.JSONObject

/**
 * The game's events and properties, sent through TapDB.
 */
object TapTapEvent {

    /**
     * Read on every access, but TapDB.getInstance always returns the same object.
     */
    private val db get() = TapDB.getInstance()

    @JvmStatic
    fun logEvent(name: String, properties: JSONObject? = null) = db.trackEvent(name, properties)

    @JvmStatic
    fun logDeviceLoginEvent() = db.trackEvent("device_login", null, isAutomatically = true)

    /**
     * Later events carry the user id; a user login event is sent with the properties.
     */
    @JvmStatic
    fun setUserId(userId: String, properties: JSONObject? = null) = db.setUserId(userId, properties)

    @JvmStatic
    fun clearUser() = db.setUserId(null, null)

    @JvmStatic
    fun getDeviceId(): String? = db.getDeviceId()

    @JvmStatic
    fun deviceInitialize(properties: JSONObject) = db.propertyOperation("initialize", "device", properties)

    @JvmStatic
    fun deviceUpdate(properties: JSONObject) = db.propertyOperation("update", "device", properties)

    @JvmStatic
    fun deviceAdd(properties: JSONObject) = db.propertyOperation("add", "device", properties)

    @JvmStatic
    fun userInitialize(properties: JSONObject) = db.propertyOperation("initialize", "user", properties)

    @JvmStatic
    fun userUpdate(properties: JSONObject) = db.propertyOperation("update", "user", properties)

    @JvmStatic
    fun userAdd(properties: JSONObject) = db.propertyOperation("add", "user", properties)

    @JvmStatic
    fun addCommon(key: String, value: Any) {
        db.commonProperties[key] = value
    }

    @JvmStatic
    fun addCommon(properties: JSONObject?) {
        // Copies each key separately, so the keys of this object replace earlier common values of
        // the same name. A null object adds nothing.
        properties?.keys()?.forEach { addCommon(it, properties.get(it)) }
    }

    @JvmStatic
    fun clearCommonProperties(vararg keys: String) = keys.forEach { db.commonProperties.remove(it) }

    @JvmStatic
    fun clearAllCommonProperties() = db.commonProperties.clear()

    @JvmStatic
    fun logPurchasedEvent(event: TapTapPurchasedEvent) {
        // JSONObject.put removes a key whose value is null, so null purchase fields are left out
        // of the event. The extra properties are added afterwards and replace fields of the same
        // name; for example, extra {"amount": 5} overrides the amount.
        val properties = JSONObject()
            .put("order_id", event.orderID)
            .put("product", event.productName)
            .put("amount", event.amount)
            .put("currency_type", event.currencyType)
            .put("payment", event.paymentMethod)
        properties.putAll(event.properties)
        db.trackEvent("charge", properties)
    }

    @JvmStatic
    fun setOAID(oaid: String?) = db.setOAID(oaid)
}
