package com.taptap.sdk.db

import com.taptap.sdk.db.properties.PredefinedProvider
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.identifier.TapIdentifierUtil
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject

private const val TAG = "TapDB"

private const val EVENT_PATH = "/event/v1/track"

internal fun JSONObject.putAll(other: JSONObject?) = apply {
    other?.keys()?.forEach { put(it, other.get(it)) }
}

/**
 * Sends the game's events, in the order they were made, to the events endpoint. Each tracked event
 * carries the predefined properties, then the common ones, then its own.
 */
class TapDB private constructor() {

    /** What start() sets up; null until then, and events made before it are dropped. */
    private class Session(val options: TapTapSdkOptions, val provider: PredefinedProvider, val eventContext: EventContext)

    private var session: Session? = null
    private var oaid: String? = null
    private var userId: String? = null
    internal val commonProperties = ConcurrentHashMap<String, Any>()

    /** Held while an event is built and sent, so that events go out one at a time, in order. */
    private val sendLock = Mutex()

    private val scope = CoroutineScope(Executors.newSingleThreadExecutor { Thread(it, "tap_db") }.asCoroutineDispatcher())

    private val netApi by lazy {
        TapHttp.newBuilder("TapDB", "4.6.3").domain("tapsdk.tapapis.cn").build()
    }

    /**
     * Starts a new session with the init options.
     */
    fun start(options: TapTapSdkOptions) {
        session = Session(options, PredefinedProvider(options), EventContext(generateSessionId()))
    }

    fun getOAID(): String? = oaid

    fun setOAID(oaid: String?) {
        this.oaid = oaid
    }

    /**
     * No advertising id service is on this device.
     */
    fun getGAID(): String? = null

    fun getDeviceId(): String? = session?.let { TapIdentifierUtil.getDeviceId(it.options.context) }

    /**
     * A user id sends a user login event with the properties; null clears the user.
     */
    fun setUserId(userId: String?, properties: JSONObject?) {
        this.userId = userId
        if (userId != null) trackEvent("user_login", properties)
    }

    fun trackEvent(name: String, properties: JSONObject?, isAutomatically: Boolean = false) {
        val session = session ?: return notStarted(name)
        val common = JSONObject(commonProperties.toMap())
        send(session, "track") { event ->
            val all = JSONObject()
            session.provider.provide(session.eventContext, isAutomatically).forEach { (key, value) -> all.put(key, value ?: JSONObject.NULL) }
            event.put("name", name).put("properties", all.putAll(common).putAll(properties))
        }
    }

    /**
     * type: initialize (set once), update (set) or add (add to numbers); target: device or user.
     */
    fun propertyOperation(type: String, target: String, properties: JSONObject) {
        val session = session ?: return notStarted(type)
        send(session, type) { event ->
            event.put("target", target).put("properties", properties)
        }
    }

    private fun send(session: Session, type: String, build: suspend (JSONObject) -> Unit) {
        val event = JSONObject()
            .put("type", type)
            .put("client_id", session.options.clientId)
            .put("device_id", TapIdentifierUtil.getDeviceId(session.options.context))
            .put("user_id", userId ?: JSONObject.NULL)
        scope.launch {
            sendLock.withLock {
                build(event)
                val request = netApi.postJson(EVENT_PATH)
                request.addBody(event)
                TapHttpCall(request, TapHttpParser.SdkDefaultParser { it }, TapHttpRetry.SdkDefault(request.backoffHandler))
                    .enqueueResult()
                    .onFailure { TapLogger.loge(TAG, "send ${event.optString("name", type)} failed", it) }
            }
        }
    }

    private fun notStarted(name: String) {
        TapLogger.loge(TAG, "$name dropped: TapTapSdk is not initialized")
    }

    companion object {
        private val instance = TapDB()

        @JvmStatic
        fun getInstance() = instance
    }
}
