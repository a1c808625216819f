// Stand-in for the kit module's OSUtil: the maker's own Android skin, told by the brand.
package com.taptap.sdk.kit.internal.utils

import android.os.Build

object OSUtil {
    fun getCustomOS(brand: String): String = when (brand.lowercase()) {
        "xiaomi", "redmi" -> "MIUI"
        "huawei", "honor" -> "EMUI"
        "oppo", "realme", "oneplus" -> "ColorOS"
        "vivo" -> "OriginOS"
        else -> "Android"
    }

    fun getCustomOSVersion(brand: String): String =
        if (getCustomOS(brand) == "Android") Build.VERSION.RELEASE else Build.DISPLAY
}
