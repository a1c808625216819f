/*
 * Sends achievement unlock and step-increment requests as JSON POST calls and reports typed
 * results. The shared netApi client is built lazily and reads host only at that moment. So the
 * region and the isRND flag must be settled before the first request, and later changes never
 * reach it. Each call pairs the request with a parser that decodes the JSON reply and a retry
 * policy fed by the request's backoff handler. post returns the Result directly, while
 * TapAchievementApi passes it on to a callback.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.achievement.constants.RequestPath
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import org.json.JSONObject

/**
 * Backed by a single-thread executor, so coroutines launched here run on the one thread named
 * tap_achievement, and their code between suspension points never runs in parallel.
 */
val achievementScope: CoroutineScope by lazy {
  val singleThreadExecutor = Executors.newSingleThreadExecutor { command: Runnable? ->
    Thread(command, "tap_achievement")
  }
  CoroutineScope(singleThreadExecutor.asCoroutineDispatcher())
}

private const val HOST_IO = "tapsdk.tapapis.com"

private const val HOST_RND_IO = "tapsdk.api.xdrnd.com"

private const val HOST_CN = "tapsdk.tapapis.cn"

private const val HOST_RND_CN = "tapsdk.api.xdrnd.cn"

/**
 * Only GLOBAL selects the IO hosts, and every other region value falls to the CN hosts. For
 * example, GLOBAL with isRND true gives HOST_RND_IO, and a non-GLOBAL region with isRND false
 * gives HOST_CN.
 */
val host: String
  get() = when (TapAchievementInternal.regionType) {
    RegionType.GLOBAL -> if (TapTapKit.isRND) HOST_RND_IO else HOST_IO
    else -> if (TapTapKit.isRND) HOST_RND_CN else HOST_CN
  }

/**
 * The domain is fixed from host when this first evaluates. Connects allow 10000 and reads and
 * writes 5000 each, in the client's own units.
 */
val netApi: TapHttp by lazy {
  TapHttp.newBuilder(
    "TapAchievement",
    "4.6.3",
  ).enableAuthorization()
        .connectTimeout(10000)
        .writeTimeout(5000)
        .readTimeout(5000)
        .domain(host).build()
}

/**
 * Inline and reified so T is still known at the decode call. With the default empty bodyMap, no
 * body is attached at all.
 */
suspend inline fun <reified T> post(
  path: String,
  queryMap: Map<String, String> = mutableMapOf(),
  bodyMap: Map<String, Any> = mutableMapOf(),
): Result<T> {
  val api = netApi.postJson(path)
  queryMap.forEach { (key, value) -> api.addQuery(key, value) }
  if (bodyMap.isNotEmpty()) {
    val jsonBody = JSONObject()
    bodyMap.forEach { (key, value) -> jsonBody.put(key, value) }
    api.addBody(jsonBody)
  }

  return TapHttpCall(
    api,
    TapHttpParser.SdkDefaultParser<T> { json ->
      if (json == null) null
      else {
        try {
          TapJson.json.decodeFromJsonElement<T>(json)
        } catch (ex: Exception) {
          TapLogger.loge("TapJson", throwable = ex)
          null
        }
      }
    },
    TapHttpRetry.SdkDefault(api.backoffHandler),
  ).enqueueResult()
}

internal object TapAchievementApi {

    suspend fun unlockAchievement(
        achievementId: String,
        callback: TapTapCallback<AchievementResponse>,
    ) {
        // The value type is Any? so the map fits the body loop, and the achievement id is the only
        // field sent.
        val body = mutableMapOf<String, Any?>("achievement_id" to achievementId)
        val request = netApi.postJson(RequestPath.UNLOCK)
        // Only attach a JSON body when there is something to send
        if (body.isNotEmpty()) {
            val postBody = JSONObject()
            body.forEach { (key, value) -> postBody.put(key, value) }
            request.addBody(postBody)
        }
        val resp = TapHttpCall(
            request,
            TapHttpParser.SdkDefaultParser<AchievementResponse> { json: JsonObject? ->
                var data: AchievementResponse? = null
                if (json != null) {
                    try {
                        data = TapJson.json.decodeFromJsonElement<AchievementResponse?>(json)
                    } catch (e: Exception) {
                        // A decode failure is only logged. The parser then yields null, which
                        // TapHttpCall turns into ParseDataError, so the callback takes the fail path.
                        TapLogger.loge("TapJson", throwable = e)
                    }
                }
                data
            },
            TapHttpRetry.SdkDefault(request.backoffHandler)
        ).enqueueResult()
        // A Result holds either a value or an error, so exactly one of these two callbacks fires
        // per call.
        resp.onSuccess { data ->
            callback.onSuccess(data)
        }
        resp.onFailure { error ->
            if (error is TapTapException) {
                callback.onFail(error)
            } else {
                callback.onFail(TapTapException(error.message ?: "unlock error"))
            }
        }
    }

    /**
     * steps defaults to 0 and is sent as given, with no check on its sign or size.
     */
    suspend fun incrementSteps(
        achievementId: String,
        steps: Int = 0,
        callback: TapTapCallback<AchievementResponse>,
    ) {
        val body = mutableMapOf<String, Any?>(
            "achievement_id" to achievementId,
            "steps" to steps
        )
        val request = netApi.postJson(RequestPath.INCREMENT)
        // Only attach a JSON body when there is something to send
        if (body.isNotEmpty()) {
            val postBody = JSONObject()
            body.forEach { (key, value) -> postBody.put(key, value) }
            request.addBody(postBody)
        }
        val resp = TapHttpCall(
            request,
            TapHttpParser.SdkDefaultParser<AchievementResponse> { json: JsonObject? ->
                var data: AchievementResponse? = null
                if (json != null) {
                    try {
                        data = TapJson.json.decodeFromJsonElement<AchievementResponse?>(json)
                    } catch (e: Exception) {
                        TapLogger.loge("TapJson", throwable = e)
                    }
                }
                data
            },
            TapHttpRetry.SdkDefault(request.backoffHandler)
        ).enqueueResult()
        resp.onSuccess { data ->
            callback.onSuccess(data)
        }
        // Same error mapping as in unlockAchievement, with "increment error" as the fallback
        // message.
        resp.onFailure { error ->
            if (error is TapTapException) {
                callback.onFail(error)
            } else {
                callback.onFail(TapTapException(error.message ?: "increment error"))
            }
        }
    }
}
