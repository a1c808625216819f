/*
 * Hosts the achievements page and lets it call native code. The page passes JSON strings to the
 * bridge object, which turns each into a WebViewJavascriptBridgeMessage and posts it to
 * mainHandler; handleMessage then runs the handler registered under the message's handlerName. The
 * handler's result is wrapped in a reply message and evaluated in the page as a call to
 * window.onNativeMessage. Page loads, script runs and message handling all pass through
 * mainHandler, so they happen on the main thread in the order they were posted. A handler must be
 * registered before the page sends messages that name it, or those messages get no reply.
 */
package com.taptap.sdk.achievement.web

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.taptap.sdk.achievement.internal.logError
import com.taptap.sdk.achievement.internal.logInfo
import org.json.JSONException
import org.json.JSONObject

/**
 * The global name under which the page sees JsBridge, so the page calls send on this object.
 */
private const val JS_BRIDGE_NAME = "TapSDKApi"

/**
 * Codes for mainHandler messages; each code decides how msg.obj is cast.
 */
private const val EXEC_SCRIPT = 1
private const val LOAD_URL = 2
private const val LOAD_URL_WITH_HEADERS = 3
private const val HANDLE_MESSAGE = 4

/**
 * Writes only the fields that are not null, so a missing key means null; the keys are the same
 * ones jsonToMessage reads back.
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
 * Fields whose keys are absent keep the message's defaults. data and responseData keep whatever
 * JSON value they hold, while the other three are read as strings.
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

/**
 * The achievements page. The page sends messages through the object added under JS_BRIDGE_NAME;
 * each is handled on the main thread by the handler that it names, whose result goes back to the
 * page as a message whose responseId is the message's callbackId.
 */
class AchievementWebView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : WebView(context, attrs) {

    private val handlers = HashMap<String, WebViewJsbHandler>()

    /**
     * JavascriptInterface calls arrive off the main thread, and WebView calls belong on it, so all
     * work is posted here; returning true marks every message as handled.
     */
    private val mainHandler = Handler(Looper.getMainLooper()) { msg ->
        when (msg.what) {
            EXEC_SCRIPT -> evaluateJavascript(msg.obj as String, null)
            // Calls super here, since this class's own loadUrl would post the message again
            // without end.
            LOAD_URL -> super.loadUrl(msg.obj as String)
            LOAD_URL_WITH_HEADERS -> (msg.obj as RequestInfo).let { super.loadUrl(it.url, it.headers) }
            HANDLE_MESSAGE -> handleMessage(msg.obj as WebViewJavascriptBridgeMessage)
        }
        true
    }

    init {
        // Added before any page loads, since the object is only seen by pages loaded after this
        // call.
        addJavascriptInterface(JsBridge(), JS_BRIDGE_NAME)
    }

    /**
     * A second registration under the same name replaces the first.
     */
    fun registerHandler(name: String, handler: WebViewJsbHandler) {
        handlers[name] = handler
    }

    /**
     * Returns at once; the load starts when the main thread reaches the posted message.
     */
    override fun loadUrl(url: String) {
        mainHandler.obtainMessage(LOAD_URL, url).sendToTarget()
    }

    override fun loadUrl(url: String, additionalHttpHeaders: Map<String, String>) {
        mainHandler.obtainMessage(LOAD_URL_WITH_HEADERS, RequestInfo(url, additionalHttpHeaders)).sendToTarget()
    }

    private fun handleMessage(message: WebViewJavascriptBridgeMessage) {
        // With no handler, the message is logged and dropped, so the page gets no reply for this
        // callbackId.
        val handler = handlers[message.handlerName]
        if (handler == null) {
            logInfo("jsb: no handler for ${message.handlerName}")
            return
        }
        try {
            // The callback may run later or on another thread, so the reply is posted back to the
            // main thread. Only exceptions thrown while handleData itself runs reach the catch
            // below, and then no reply is sent.
            handler.handleData(message.data) { result ->
                val response = WebViewJavascriptBridgeMessage(responseId = message.callbackId, responseData = result)
                // The JSON is placed in the script as an object literal, e.g.
                // window.onNativeMessage({"responseId":"cb1","responseData":...}); with no
                // callbackId, the responseId key is left out.
                mainHandler.obtainMessage(EXEC_SCRIPT, "window.onNativeMessage(${response.messageToJson()})")
                    .sendToTarget()
            }
        } catch (e: Exception) {
            logError("jsb: handler ${message.handlerName} failed", e)
        }
    }

    internal inner class JsBridge {
        /**
         * Only annotated methods are visible to the page.
         */
        @JavascriptInterface
        fun send(message: String) {
            try {
                // Only parsing happens on the bridge thread; text that is not a JSON object is
                // logged and dropped without a reply.
                mainHandler.obtainMessage(HANDLE_MESSAGE, JSONObject(message).jsonToMessage()).sendToTarget()
            } catch (e: JSONException) {
                logError("jsb: message is not JSON", e)
            }
        }
    }
}
