// Stand-in for the kit module's HTTP failures.
package com.taptap.sdk.kit.internal.http

import com.taptap.sdk.kit.internal.exception.TapTapException
import kotlinx.serialization.Serializable

/** The "data" of an error reply. */
@Serializable
data class TapHttpError(val code: Int = 0, val error: String? = null, val msg: String? = null)

sealed class TapHttpException(message: String) : TapTapException(message) {

    /** The server answered with an error. */
    class ServerError(val httpCode: Int, val error: TapHttpError) :
        TapHttpException("server error $httpCode: ${error.error} ${error.msg}")

    /** The server answered with success, but its data could not be parsed. */
    class ParseDataError(val httpCode: Int) :
        TapHttpException("reply data could not be parsed, http code $httpCode")
}
