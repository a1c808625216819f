// Stand-in for the initializer module's TapSdkChecker.
package com.taptap.sdk.initializer.api.check

import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger

object TapSdkChecker {
    /** The options that TapTapSdk.init ran with; null before it. */
    @Volatile
    var sdkOptions: TapTapSdkOptions? = null

    fun checkInitialize(): Boolean {
        if (sdkOptions != null) return true
        TapLogger.loge("TapSdkChecker", "TapTapSdk is not initialized, call TapTapSdk.init first")
        return false
    }
}
