// Stand-in for the id server (gid module): not the real service; ids are made once and kept.
package com.taptap.sdk.common.services

import com.taptap.sdk.kit.internal.utils.KVUtil
import java.util.UUID

interface GidService {
    fun getGid(): String?

    fun getTdid(): String?
}

object GidServiceStandIn : GidService {
    override fun getGid() = kept("gid")

    override fun getTdid() = kept("tdid")

    @Synchronized
    private fun kept(key: String): String =
        KVUtil.getString(key) ?: UUID.randomUUID().toString().also { KVUtil.putString(key, it) }
}
