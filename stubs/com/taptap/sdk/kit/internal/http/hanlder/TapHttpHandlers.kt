// Stand-in for the kit module's reply parser and retry policy.
package com.taptap.sdk.kit.internal.http.hanlder

import kotlinx.serialization.json.JsonObject

object TapHttpParser {
    /** Turns the "data" of a success reply into T; null means it could not be parsed. */
    class SdkDefaultParser<T>(val parse: (JsonObject?) -> T?)
}

object TapHttpRetry {
    /** Retries a request that could not reach the server, after the delays of backoff. */
    class SdkDefault(private val backoff: (Int) -> Long, private val maxRetries: Int = 2) {
        fun nextDelay(attempt: Int): Long? = if (attempt > maxRetries) null else backoff(attempt)
    }
}
