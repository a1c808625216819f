// Stand-in for the sign-in service (login module): not a real sign-in. The host signs a player in
// with signIn and out with signOut; LoginService then gives that account.
package com.taptap.sdk.login

import com.taptap.sdk.login.api.LoginService
import java.util.UUID
import kotlinx.serialization.Serializable

/** The token that requests carry as "Authorization: tokenType kid". */
@Serializable
data class AccessToken(val kid: String, val tokenType: String = "Bearer")

data class TapTapAccount(val openId: String, val sdkToken: AccessToken?)

object LoginStandIn : LoginService {
    @Volatile
    private var account: TapTapAccount? = null

    fun signIn(openId: String, token: AccessToken = AccessToken(UUID.randomUUID().toString())): TapTapAccount =
        TapTapAccount(openId, token).also { account = it }

    fun signOut() {
        account = null
    }

    override fun getCurrentTapAccount(): TapTapAccount? = account
}
