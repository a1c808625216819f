// Stand-in for the initializer module's TapTapSdkOptions.
package com.taptap.sdk.initializer.api.option

import android.content.Context
import com.taptap.sdk.initializer.api.model.RegionType

data class TapTapSdkOptions(
    val clientId: String,
    val clientToken: String,
    val region: RegionType = RegionType.CN,
    val channel: String? = null,
    val gameVersion: String? = null,
    val enableToast: Boolean = true,
) {
    /** The application context, set by TapTapSdk.init. */
    lateinit var context: Context
}
