// Stand-in for the initializer module's InitializerService: the achievements page addresses.
package com.taptap.sdk.initializer.api.service

import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.kit.internal.http.TapHttp

interface InitializerService {
    /** "uri": the store client's deep link; "webview": the web page. Null before init. */
    fun getAchievementUrl(type: String): String?
}

object InitializerServiceStandIn : InitializerService {
    override fun getAchievementUrl(type: String): String? {
        val clientId = TapSdkChecker.sdkOptions?.clientId ?: return null
        return when (type) {
            "uri" -> "taptap://achievements?client_id=$clientId"
            "webview" -> {
                val base = System.getProperty(TapHttp.BASE_URL_PROPERTY) ?: "https://tapsdk.tapapis.cn"
                "$base/achievement/page?client_id=$clientId"
            }
            else -> null
        }
    }
}
