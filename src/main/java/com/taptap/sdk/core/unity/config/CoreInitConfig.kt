/*
 * Holds the init options the engine sends as JSON and turns them into TapTapSdkOptions.
 */
package com.taptap.sdk.core.unity.config

import androidx.annotation.Keep
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import kotlinx.serialization.Serializable

/**
 * The init options that Unity sends as JSON; region 0 is CN and 1 GLOBAL.
 */
@Keep
@Serializable
data class CoreInitConfig(
    val clientId: String,
    val clientToken: String,
    val region: Int = 0,
    val channel: String? = null,
    val gameVersion: String? = null
) {
    /**
     * Any region other than 1 maps to CN; for example, region 2 gives CN.
     */
    fun convertToTapTapRegion() = TapTapSdkOptions(
        clientId = clientId,
        clientToken = clientToken,
        region = if (region == 1) RegionType.GLOBAL else RegionType.CN,
        channel = channel,
        gameVersion = gameVersion
    )
}
