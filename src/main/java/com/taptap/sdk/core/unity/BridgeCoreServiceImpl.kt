/*
 * Takes calls whose arguments arrive as plain strings, checks them, and forwards them to the SDK's
 * init, user-agent, language and event APIs. Any string meant as a property set is parsed into a
 * JSONObject by the private safeToJson helper, which turns malformed text into null instead of
 * throwing. Bad or missing arguments are logged and the call is dropped, except where a method
 * passes the null on. The class keeps no state of its own besides the log tag, so its methods do
 * not depend on each other's calls here.
 */
package com.taptap.sdk.core.unity

import android.app.Activity
import androidx.annotation.Keep
import com.taptap.sdk.core.TapTapEvent
import com.taptap.sdk.core.TapTapPurchasedEvent
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.core.unity.config.CoreInitConfig
import com.taptap.sdk.initializer.api.model.Language
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil
import org.json.JSONException
import org.json.JSONObject

@Keep
class BridgeCoreServiceImpl : BridgeCoreService {

    companion object {
        const val TAG = "BridgeCoreServiceImpl"
    }

    /**
     * Three guards run in order before TapTapSdk.init: the activity must be live, the option must
     * be non-blank, and the config must decode. If any one fails, the method logs and returns
     * without initializing.
     */
    override fun init(activity: Activity, coreOption: String?, otherOptions: Array<out String>?) {
        if (activity.isDestroyed || activity.isFinishing) {
            TapLogger.loge(TAG, "init activity is destroyed or finishing")
            return
        }
        if (coreOption.isNullOrBlank()) {
            TapLogger.loge(TAG, "init coreOption is null or blank")
            return
        }
        // Decode the init config; a malformed option yields null
        val config: CoreInitConfig? = try {
            TapJson.json.decodeFromString<CoreInitConfig>(coreOption)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        if (config == null) {
            TapLogger.loge(TAG, "init config is null")
            return
        }
        // A null otherOptions becomes an empty array, so init always receives an array.
        TapTapSdk.init(activity, config.convertToTapTapRegion(), otherOptions ?: emptyArray())
    }

    override fun setPlatformAndVersion(platform: String?, version: String?) {
        TapLogger.logi(TAG, "setPlatformAndVersion: $platform, $version")
        // Both parts are required; for example, a platform with a blank version is logged as a
        // warning and not added.
        if (platform.isNullOrBlank() || version.isNullOrBlank()) {
            TapLogger.logw(TAG, "setPlatformAndVersion arg error , K: $platform, V: $version")
            return
        }
        PlatformXUA.addUA(platform, version)
    }

    override fun setSDKArtifact(value: String?) {
        TapLogger.logi(TAG, "setSDKArtifact: $value")
        if (value.isNullOrBlank()) {
            TapLogger.logw(TAG, "setSDKArtifact value is null or blank , Value: $value")
            return
        }
        PlatformXUA.setSDKArtifact(value)
    }

    override fun updateLanguage(language: Int) {
        TapLogger.logi(TAG, "updateLanguage: $language")
        TapLocalizeUtil.setPreferredLanguage(Language.from(language).language)
    }

    override fun setUserID(userId: String) {
        setUserID(userId, null)
    }

    override fun setUserID(userId: String, properties: String?) {
        // Only an empty id is rejected; a whitespace-only id such as a single space still passes,
        // unlike the blank checks used elsewhere.
        if (userId.isEmpty()) {
            TapLogger.loge(TAG, "setUserID userId is blank")
            return
        }

        // Malformed properties become null, and the id is still set, just without properties.
        val propertyJson = properties?.safeToJson()
        TapLogger.logi(TAG, "setUserID: properties: $propertyJson")
        TapTapEvent.setUserId(userId, propertyJson)
    }

    override fun clearUser() {
        TapLogger.logi(TAG, "clearUser")
        TapTapEvent.clearUser()
    }

    override fun getDeviceId(): String {
        TapLogger.logi(TAG, "clearUser")
        // A missing device id is returned as an empty string, so callers never get null.
        return TapTapEvent.getDeviceId() ?: ""
    }


    override fun logEvent(name: String?, properties: String?) {
        TapLogger.logi(TAG, "logEvent: name: $name, properties: $properties")
        // The call is dropped only when both arguments are blank; for example, name null with
        // properties "{}" still logs an event, named with an empty string.
        if (name.isNullOrBlank() && properties.isNullOrBlank()) {
            TapLogger.loge(TAG, "logEvent: empty arg return")
            return
        }

        val jsonProperties = properties?.safeToJson()
        TapTapEvent.logEvent(name ?: "", jsonProperties)
    }

    override fun deviceInitialize(properties: String?) {
        TapLogger.logi(TAG, "deviceInitialize: properties: $properties")
        // Here and in the five property methods below, null or unparsable JSON skips the forward
        // entirely rather than passing null.
        properties?.safeToJson()?.let {
            TapTapEvent.deviceInitialize(it)
        }
    }

    override fun deviceUpdate(properties: String?) {
        TapLogger.logi(TAG, "deviceUpdate: properties: $properties")
        properties?.safeToJson()?.let {
            TapTapEvent.deviceUpdate(it)
        }
    }

    override fun deviceAdd(properties: String?) {
        TapLogger.logi(TAG, "deviceAdd: properties: $properties")
        properties?.safeToJson()?.let {
            TapTapEvent.deviceAdd(it)
        }
    }

    override fun userInitialize(properties: String?) {
        TapLogger.logi(TAG, "userInitialize: properties: $properties")
        properties?.safeToJson()?.let {
            TapTapEvent.userInitialize(it)
        }
    }

    override fun userAdd(properties: String?) {
        TapLogger.logi(TAG, "userAdd: properties: $properties")
        properties?.safeToJson()?.let {
            TapTapEvent.userAdd(it)
        }
    }

    override fun userUpdate(properties: String?) {
        TapLogger.logi(TAG, "userUpdate: properties: $properties")
        properties?.safeToJson()?.let {
            TapTapEvent.userUpdate(it)
        }
    }

    override fun addCommonProperty(key: String?, value: String?) {
        TapLogger.logi(TAG, "addCommonProperty: key: $key, value: $value")
        if (key.isNullOrBlank() || value.isNullOrBlank()) {
            TapLogger.loge(TAG, "addCommonProperty: empty arg return")
            return
        }
        TapTapEvent.addCommon(key, value)
    }

    override fun addCommonProperties(properties: String?) {
        TapLogger.logi(TAG, "addCommonProperties: properties: $properties")
        // Unlike the methods above, a null from missing or malformed JSON is still passed to
        // addCommon.
        TapTapEvent.addCommon(properties?.safeToJson())
    }

    override fun clearCommonProperty(key: String?) {
        TapLogger.logi(TAG, "clearCommonProperty key = $key")
        if (key == null) {
            TapLogger.loge(TAG, "clearCommonProperty key is null")
            return
        }
        TapTapEvent.clearCommonProperties(key)
    }

    override fun clearCommonProperties(keys: Array<out String>?) {
        TapLogger.logi(TAG, "clearCommonProperty keys = $keys")
        if (keys == null) {
            TapLogger.loge(TAG, "clearCommonProperty keys is null")
            return
        }
        // Null entries are dropped before the keys are spread as varargs; an empty array still
        // reaches clearCommonProperties, with no keys.
        TapTapEvent.clearCommonProperties(*keys.filterNotNull().toTypedArray())
    }

    override fun clearAllCommonProperties() {
        TapLogger.logi(TAG, "clearAllCommonProperties")
        TapTapEvent.clearAllCommonProperties()
    }

    override fun logPurchasedEvent(
        orderID: String?,
        productName: String?,
        amount: Long,
        currencyType: String?,
        paymentMethod: String?,
        properties: String?
    ) {
        TapLogger.logi(
            TAG,
            "logPurchasedEvent: orderID: $orderID, productName: $productName, amount: $amount, currencyType: $currencyType, paymentMethod: $paymentMethod, properties: $properties"
        )
        // No field is validated: the nullable strings and the amount go into the event as given,
        // and only properties is parsed, becoming null if malformed.
        val event = TapTapPurchasedEvent(
            orderID,
            productName,
            amount,
            currencyType,
            paymentMethod,
            properties?.safeToJson()
        )
        TapTapEvent.logPurchasedEvent(event)
    }

    override fun setOAID(oaid: String?) {
        TapTapEvent.setOAID(oaid)
    }

    override fun logDeviceLoginEvent() {
        TapTapEvent.logDeviceLoginEvent()
    }

    private fun String.safeToJson(): JSONObject? {
        // Only JSONException is caught; for example, "[1]" or "abc" logs an error and yields null,
        // which each caller then either skips or passes on.
        return try {
            JSONObject(this)
        } catch (e: JSONException) {
            TapLogger.loge(TAG, "safeToJson error = $e")
            null
        }
    }
}
