package com.taptap.sdk.achievement.internal

import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.call.TapHttpCall
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.serializer
import org.json.JSONObject

/**
 * Both calls follow the same steps: build a JSON body, post it, decode the reply into
 * AchievementResponse, then report the outcome through the callback.
 */
internal object TapAchievementApi {

    suspend fun unlockAchievement(
        achievementId: String,
        callback: TapTapCallback<AchievementResponse>,
    ) {
        val body = mutableMapOf<String, Any?>("achievement_id" to achievementId)
        val request = netApi.postJson("/achievement/v1/unlock")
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
                        val format = TapJson.json
                        data = format.decodeFromJsonElement(
                            format.serializersModule.serializer<AchievementResponse?>(),
                            json
                        )
                    } catch (e: Exception) {
                        // A decode failure is only logged. The parser then yields null instead of
                        // failing the call, so the callback still takes the success path.
                        TapLogger.loge("TapJson", throwable = e)
                    }
                }
                // Null when the response has no JSON object or decoding failed.
                data
            },
            TapHttpRetry.SdkDefault(request.backoffHandler)
        ).enqueueResult()
        resp.onSuccess { data ->
            callback.onSuccess(data)
        }
        resp.onFailure { error ->
            if (error is TapTapException) {
                callback.onFail(error)
            } else {
                // Errors of other types are wrapped so the callback only ever receives a
                // TapTapException. When the error has no message, a fixed text is used.
                callback.onFail(TapTapException(error.message ?: "unlock error"))
            }
        }
    }

    suspend fun incrementSteps(
        achievementId: String,
        steps: Int = 0,
        callback: TapTapCallback<AchievementResponse>,
    ) {
        // The steps value is always sent. With the default, the request carries "steps": 0.
        val body = mutableMapOf<String, Any?>(
            "achievement_id" to achievementId,
            "steps" to steps
        )
        val request = netApi.postJson("/achievement/v1/increment")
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
                        val format = TapJson.json
                        data = format.decodeFromJsonElement(
                            format.serializersModule.serializer<AchievementResponse?>(),
                            json
                        )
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
        resp.onFailure { error ->
            if (error is TapTapException) {
                callback.onFail(error)
            } else {
                // Same wrapping as in unlockAchievement, with its own fallback message.
                callback.onFail(TapTapException(error.message ?: "increment error"))
            }
        }
    }
}
