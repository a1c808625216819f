// Stand-in for the kit module's TapIdentifierUtil: the device's and the player's ids.
package com.taptap.sdk.kit.internal.identifier

import android.content.Context
import android.provider.Settings
import com.taptap.sdk.kit.internal.utils.CommonUtils
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import java.util.UUID

object TapIdentifierUtil {
    private const val KEY_INSTALL_UUID = "install_uuid"

    fun getAndroidID(context: Context): String? =
        Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)

    /** Made at the first call after install, then kept. */
    @Synchronized
    fun getInstallUUID(): String = KVUtil.getString(KEY_INSTALL_UUID)
        ?: UUID.randomUUID().toString().also { KVUtil.putString(KEY_INSTALL_UUID, it) }

    /** The Android id, or the install UUID where there is none. */
    fun getDeviceId(context: Context): String? = getAndroidID(context)?.ifEmpty { null } ?: getInstallUUID()

    fun getUniqueDeviceId(context: Context): String =
        CommonUtils.getMD5("${getAndroidID(context)}:${getInstallUUID()}".toByteArray())

    /** The signed-in player's open id. */
    fun getOpenId(): String? =
        ServiceManager.getService(LoginService::class.java)?.getCurrentTapAccount()?.openId
}
