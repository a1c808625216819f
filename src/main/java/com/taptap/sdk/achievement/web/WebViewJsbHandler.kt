/*
 * Single-method handler for bridge data, usable as a lambda; it may throw IOException or
 * JSONException.
 */
package com.taptap.sdk.achievement.web

import java.io.IOException
import org.json.JSONException

fun interface WebViewJsbHandler {
    @Throws(IOException::class, JSONException::class)
    fun handleData(data: Any?, callback: WebViewJsbResultCallback?)
}
