// Stand-in for the kit module's HTTP client, handing on to OkHttp. The system property
// BASE_URL_PROPERTY points every domain at a base URL on this machine.
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.utils.PlatformXUA
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import java.util.concurrent.TimeUnit
import okhttp3.HttpUrl.Companion.toHttpUrl
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONObject

class TapHttp private constructor(
    private val module: String,
    private val version: String,
    private val authorization: Boolean,
    private val domain: String,
    internal val client: OkHttpClient,
) {

    fun postJson(path: String) = TapHttpRequest(this, path)

    internal fun newRequest(path: String, query: Map<String, String>, body: JSONObject?): Request {
        val base = System.getProperty(BASE_URL_PROPERTY) ?: "https://$domain"
        val url = (base.trimEnd('/') + path).toHttpUrl().newBuilder()
        query.forEach { (key, value) -> url.addQueryParameter(key, value) }
        val builder = Request.Builder().url(url.build())
            .header("User-Agent", PlatformXUA.getTrackUA())
            .header("X-Tap-SDK-Module", module)
            .header("X-Tap-SDK-Module-Version", version)
            .post((body ?: JSONObject()).toString().toRequestBody(JSON_TYPE))
        if (authorization) {
            ServiceManager.getService(LoginService::class.java)?.getCurrentTapAccount()?.sdkToken
                ?.takeIf { it.kid.isNotBlank() }
                ?.let { builder.header("Authorization", "${it.tokenType} ${it.kid}") }
        }
        return builder.build()
    }

    class Builder internal constructor(private val module: String, private val version: String) {
        private var authorization = false
        private var domain = ""
        private val client = OkHttpClient.Builder()

        /** Each request carries the signed-in account's token. */
        fun enableAuthorization() = apply { authorization = true }

        fun connectTimeout(millis: Long) = apply { client.connectTimeout(millis, TimeUnit.MILLISECONDS) }

        fun readTimeout(millis: Long) = apply { client.readTimeout(millis, TimeUnit.MILLISECONDS) }

        fun writeTimeout(millis: Long) = apply { client.writeTimeout(millis, TimeUnit.MILLISECONDS) }

        fun domain(domain: String) = apply { this.domain = domain }

        fun build() = TapHttp(module, version, authorization, domain, client.build())
    }

    companion object {
        /** The setting: a base URL such as http://127.0.0.1:8080 that replaces every domain. */
        const val BASE_URL_PROPERTY = "tapsdk.http.baseUrl"

        private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

        fun newBuilder(module: String, version: String) = Builder(module, version)
    }
}

class TapHttpRequest internal constructor(private val http: TapHttp, private val path: String) {
    private val query = LinkedHashMap<String, String>()
    private var body: JSONObject? = null

    /** Delay in milliseconds before retry number n (from 1): 200, 400, 800... */
    val backoffHandler: (Int) -> Long = { attempt -> 200L shl (attempt - 1) }

    internal val client get() = http.client

    fun addQuery(key: String, value: String) {
        query[key] = value
    }

    fun addBody(body: JSONObject) {
        this.body = body
    }

    internal fun build() = http.newRequest(path, query, body)
}
