package com.taptap.sdk.achievement.web

import org.json.JSONException
import org.json.JSONObject

private const val JS_BRIDGE_NAME = "TapSDKApi"

private const val EXEC_SCRIPT = 1
private const val LOAD_URL = 2
private const val LOAD_URL_WITH_HEADERS = 3
private const val HANDLE_MESSAGE = 4

/**
 * Null fields are left out, so the object holds only the keys that were set.
 */
internal fun WebViewJavascriptBridgeMessage.messageToJson(): JSONObject {
    val jo = JSONObject()
    try {
        this.callbackId?.let { jo.put("callbackId", it) }
        this.data?.let { jo.put("data", it) }
        this.handlerName?.let { jo.put("handlerName", it) }
        this.responseId?.let { jo.put("responseId", it) }
        this.responseData?.let { jo.put("responseData", it) }
    } catch (e: JSONException) {
        e.printStackTrace()
    }
    return jo
}

/**
 * A missing key leaves its field at the default. A JSONException stops the reading at that key,
 * and fields already read are kept. "data" and "responseData" keep their raw JSON value; the other
 * keys are read as strings.
 */
internal fun JSONObject.jsonToMessage(): WebViewJavascriptBridgeMessage {
    val message = WebViewJavascriptBridgeMessage()
    try {
        if (this.has("callbackId")) {
            message.callbackId = this.getString("callbackId")
        }
        if (this.has("data")) {
            message.data = this["data"]
        }
        if (this.has("handlerName")) {
            message.handlerName = this.getString("handlerName")
        }
        if (this.has("responseId")) {
            message.responseId = this.getString("responseId")
        }

        if (this.has("responseData")) {
            message.responseData = this["responseData"]
        }
    } catch (e: JSONException) {
        e.printStackTrace()
    }

    return message
}
