// Stand-in for the login module's LoginService; LoginStandIn implements it.
package com.taptap.sdk.login.api

import com.taptap.sdk.login.TapTapAccount

interface LoginService {
    /** The signed-in account, or null. */
    fun getCurrentTapAccount(): TapTapAccount?
}
