// Stand-in for the kit module's CommonUtils.
package com.taptap.sdk.kit.internal.utils

import java.security.MessageDigest

object CommonUtils {
    /** Lower-case hex MD5 of the bytes. */
    fun getMD5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes).joinToString("") { "%02x".format(it) }
}
