/*
 * Mutable bridge message record; every field is nullable and defaults to null.
 */
package com.taptap.sdk.achievement.web

internal data class WebViewJavascriptBridgeMessage(
    var data: Any? = null,
    var callbackId: String? = null,
    var handlerName: String? = null,
    var responseId: String? = null,
    var responseData: Any? = null,
)
