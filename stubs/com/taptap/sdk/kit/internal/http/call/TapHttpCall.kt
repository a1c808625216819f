// Stand-in for the kit module's TapHttpCall: sends a request and sorts out its reply.
package com.taptap.sdk.kit.internal.http.call

import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.http.TapHttpError
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.http.TapHttpRequest
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpParser
import com.taptap.sdk.kit.internal.http.hanlder.TapHttpRetry
import com.taptap.sdk.kit.internal.json.TapJson
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.decodeFromJsonElement
import okhttp3.Response

class TapHttpCall<T>(
    private val request: TapHttpRequest,
    private val parser: TapHttpParser.SdkDefaultParser<T>,
    private val retry: TapHttpRetry.SdkDefault,
) {

    /**
     * A success reply gives the parsed "data", or ParseDataError when the parser gives null; an
     * error reply gives ServerError; no connection, after the retries, gives a TapTapException.
     */
    suspend fun enqueueResult(): Result<T> = withContext(Dispatchers.IO) {
        var attempt = 0
        var result: Result<T>? = null
        while (result == null) {
            result = try {
                request.client.newCall(request.build()).execute().use { toResult(it) }
            } catch (e: IOException) {
                val wait = retry.nextDelay(++attempt)
                    ?: return@withContext Result.failure(TapTapException("request failed: ${e.message}", e))
                delay(wait)
                null
            }
        }
        result
    }

    private fun toResult(response: Response): Result<T> {
        val data = try {
            TapJson.json.parseToJsonElement(response.body.string()) as? JsonObject
        } catch (e: Exception) {
            null
        }?.get("data") as? JsonObject
        if (response.isSuccessful) {
            val result = parser.parse(data) ?: return Result.failure(TapHttpException.ParseDataError(response.code))
            return Result.success(result)
        }
        val error = try {
            data?.let { TapJson.json.decodeFromJsonElement<TapHttpError>(it) }
        } catch (e: Exception) {
            null
        } ?: TapHttpError(response.code, msg = response.message)
        return Result.failure(TapHttpException.ServerError(response.code, error))
    }
}
