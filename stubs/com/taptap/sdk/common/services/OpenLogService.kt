// Stand-in for the open log service: business logs go to the log.
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.TapLogger

interface OpenLogService {
    fun obtainOpenlog(businessIdentifier: String, businessVersion: String): TapOpenlog?
}

class TapOpenlog(private val business: String) {
    fun reportBusinessLog(action: String, params: Map<String, String>) {
        TapLogger.logi("TapOpenlog", "$business action=$action params=$params")
    }
}

object OpenLogServiceStandIn : OpenLogService {
    override fun obtainOpenlog(businessIdentifier: String, businessVersion: String) =
        TapOpenlog("$businessIdentifier/$businessVersion")
}
