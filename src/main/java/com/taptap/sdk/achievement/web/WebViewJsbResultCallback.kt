package com.taptap.sdk.achievement.web

/**
 * Takes a handler's result back to the page.
 */
fun interface WebViewJsbResultCallback {
    fun onResult(result: Any?)
}
