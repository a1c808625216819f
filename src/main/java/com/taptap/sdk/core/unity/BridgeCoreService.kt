/*
 * Declares the core calls the game engine makes through the engine bridge, under the method and
 * parameter names given in the annotations. The calls mirror TapTapSdk.init and the TapTapEvent
 * methods, except that options and properties arrive as strings, not as TapTapSdkOptions or
 * JSONObject. The purchase arrives as separate arguments rather than as a TapTapPurchasedEvent.
 * Most arguments are nullable, even where the matching TapTapEvent parameter is not.
 */
package com.taptap.sdk.core.unity

import android.app.Activity
import androidx.annotation.Keep
import com.taptap.sdk.kit.internal.enginebridge.IEngineBridgeService
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeMethod
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeParams
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeService

/**
 * The core calls that Unity makes; the annotation strings are the names it calls by.
 */
@Keep
@EngineBridgeService("BridgeCoreService")
interface BridgeCoreService : IEngineBridgeService {

    /**
     * Mirrors TapTapSdk.init, with the core options passed as one nullable string and the module
     * options as a nullable array of strings.
     */
    @EngineBridgeMethod(method = "init")
    fun init(
        @EngineBridgeParams("activity") activity: Activity,
        @EngineBridgeParams("coreOption") coreOption: String?,
        @EngineBridgeParams("otherOptions") otherOptions: Array<out String>?
    )

    @EngineBridgeMethod(method = "setPlatformAndVersion")
    fun setPlatformAndVersion(
        @EngineBridgeParams("platform") platform: String?,
        @EngineBridgeParams("version") version: String?
    )

    @EngineBridgeMethod(method = "setSDKArtifact")
    fun setSDKArtifact(@EngineBridgeParams("value") value: String?)

    @EngineBridgeMethod(method = "updateLanguage")
    fun updateLanguage(@EngineBridgeParams("language") language: Int)

    @EngineBridgeMethod(method = "setUserID")
    fun setUserID(@EngineBridgeParams("userId") userId: String)

    /**
     * Shares the engine name setUserID with the one-argument form; the two differ only in the
     * properties argument.
     */
    @EngineBridgeMethod(method = "setUserID")
    fun setUserID(
        @EngineBridgeParams("userId") userId: String,
        @EngineBridgeParams("properties") properties: String?
    )

    @EngineBridgeMethod(method = "clearUser")
    fun clearUser()

    /**
     * Declared to return a non-null String, while TapTapEvent.getDeviceId returns String?.
     */
    @EngineBridgeMethod(method = "getDeviceId")
    fun getDeviceId(): String

    @EngineBridgeMethod(method = "logEvent")
    fun logEvent(
        @EngineBridgeParams("name") name: String?,
        @EngineBridgeParams("properties") properties: String?
    )

    @EngineBridgeMethod(method = "deviceInitialize")
    fun deviceInitialize(@EngineBridgeParams("properties") properties: String?)

    @EngineBridgeMethod(method = "deviceUpdate")
    fun deviceUpdate(@EngineBridgeParams("properties") properties: String?)

    @EngineBridgeMethod(method = "deviceAdd")
    fun deviceAdd(@EngineBridgeParams("properties") properties: String?)

    @EngineBridgeMethod(method = "userInitialize")
    fun userInitialize(@EngineBridgeParams("properties") properties: String?)

    @EngineBridgeMethod(method = "userAdd")
    fun userAdd(@EngineBridgeParams("properties") properties: String?)

    @EngineBridgeMethod(method = "userUpdate")
    fun userUpdate(@EngineBridgeParams("properties") properties: String?)

    /**
     * The value arrives as a string, whereas TapTapEvent.addCommon takes any value.
     */
    @EngineBridgeMethod(method = "addCommonProperty")
    fun addCommonProperty(
        @EngineBridgeParams("key") key: String?,
        @EngineBridgeParams("value") value: String?
    )

    @EngineBridgeMethod(method = "addCommonProperties")
    fun addCommonProperties(@EngineBridgeParams("properties") properties: String?)

    @EngineBridgeMethod(method = "clearCommonProperty")
    fun clearCommonProperty(@EngineBridgeParams("key") key: String?)

    /**
     * The array itself may be null, unlike the vararg of TapTapEvent.clearCommonProperties.
     */
    @EngineBridgeMethod(method = "clearCommonProperties")
    fun clearCommonProperties(@EngineBridgeParams("keys") keys: Array<out String>?)

    @EngineBridgeMethod(method = "clearAllCommonProperties")
    fun clearAllCommonProperties()

    /**
     * The fields of TapTapPurchasedEvent, in the same order, with the extra properties as a
     * string.
     */
    @EngineBridgeMethod(method = "logPurchasedEvent")
    fun logPurchasedEvent(
        @EngineBridgeParams("orderID") orderID: String?,
        @EngineBridgeParams("productName") productName: String?,
        @EngineBridgeParams("amount") amount: Long,
        @EngineBridgeParams("currencyType") currencyType: String?,
        @EngineBridgeParams("paymentMethod") paymentMethod: String?,
        @EngineBridgeParams("properties") properties: String?
    )

    @EngineBridgeMethod(method = "setOAID")
    fun setOAID(@EngineBridgeParams("oaid") oaid: String?)

    @EngineBridgeMethod(method = "logDeviceLoginEvent")
    fun logDeviceLoginEvent()
}
