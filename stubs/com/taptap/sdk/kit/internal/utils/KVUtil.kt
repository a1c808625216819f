// Stand-in for the kit module's KVUtil: SharedPreferences, one file per storage name.
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import com.taptap.sdk.kit.internal.TapTapKit

object KVUtil {
    private const val DEFAULT_NAME = "tap_kv"

    private fun preferences(spName: String) =
        TapTapKit.context.getSharedPreferences(spName.ifEmpty { DEFAULT_NAME }, Context.MODE_PRIVATE)

    fun getString(key: String, spName: String = DEFAULT_NAME): String? = preferences(spName).getString(key, null)

    fun putString(key: String, value: String, spName: String = DEFAULT_NAME) {
        preferences(spName).edit().putString(key, value).apply()
    }
}
