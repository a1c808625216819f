// Stand-in for the kit module's NetworkUtil: asks the ConnectivityManager.
package com.taptap.sdk.kit.internal.utils

import android.content.Context
import android.net.ConnectivityManager

@Suppress("DEPRECATION")
object NetworkUtil {
    private fun activeNetwork(context: Context) =
        (context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).activeNetworkInfo

    fun isNetworkAvailable(context: Context): Boolean = activeNetwork(context)?.isConnected == true

    /** WIFI, MOBILE... or NONE. */
    fun getConnectedType(context: Context): String =
        activeNetwork(context)?.takeIf { it.isConnected }?.typeName ?: "NONE"

    /** The mobile network's type (LTE, NR...), or null off a mobile network. */
    fun getNetworkType(context: Context): String? =
        activeNetwork(context)?.takeIf { it.type == ConnectivityManager.TYPE_MOBILE }?.subtypeName
}
