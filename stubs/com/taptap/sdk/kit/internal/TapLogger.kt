// Stand-in for the kit module's TapLogger: writes to android.util.Log.
package com.taptap.sdk.kit.internal

import android.util.Log

object TapLogger {

    fun logd(tag: String, message: String?) {
        Log.d(tag, message ?: "")
    }

    fun logi(tag: String, message: String?) {
        Log.i(tag, message ?: "")
    }

    fun logw(tag: String, message: String?) {
        Log.w(tag, message ?: "")
    }

    fun loge(tag: String, message: String? = null, throwable: Throwable? = null) {
        Log.e(tag, message ?: "", throwable)
    }

    fun loge(tag: String, exception: Throwable) {
        loge(tag, null, exception)
    }
}
