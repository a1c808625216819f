/*
 * Holds the achievement module's toast on/off flag, and turns itself into a JSON string through
 * the shared serializer whenever toString is called.
 */
package com.taptap.sdk.achievement.options

import androidx.annotation.Keep
import com.taptap.sdk.core.TapTapSdkBaseOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

@Keep
@Serializable
data class TapTapAchievementOptions(
  val enableToast: Boolean = true
) : TapTapSdkBaseOptions {

    override fun toString(): String {
        // Encoding failures are logged, then reported as a missing value
        val json = try {
            TapJson.json.encodeToString(this)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        }
        // If encoding failed, json is null and checkNotNull throws IllegalStateException instead
        // of returning an empty string.
        return checkNotNull(json)
    }
}
