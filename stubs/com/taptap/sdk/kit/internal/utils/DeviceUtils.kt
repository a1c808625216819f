// Stand-in for the kit module's DeviceUtils: reads Build, DisplayMetrics, StatFs, ActivityManager
// and TelephonyManager.
package com.taptap.sdk.kit.internal.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.telephony.TelephonyManager

object DeviceUtils {
    fun getDeviceBrand(): String = Build.BRAND

    fun getDeviceModel(): String = Build.MODEL

    /** Width and height in pixels. */
    fun getDeviceSize(context: Context): IntArray =
        context.resources.displayMetrics.let { intArrayOf(it.widthPixels, it.heightPixels) }

    fun getOS(): String = Build.VERSION.RELEASE

    fun getOSType(): String = "Android"

    fun getCarrier(context: Context): String? = telephony(context)?.networkOperatorName?.ifEmpty { null }

    fun getPackageVersion(context: Context): String? = try {
        context.packageManager.getPackageInfo(context.packageName, 0).versionName
    } catch (e: Exception) {
        null
    }

    fun getCPUAbi(): String = Build.SUPPORTED_ABIS.firstOrNull() ?: ""

    fun getCPUHardware(): String = Build.HARDWARE

    fun getRemainingRomSize(): Long = dataStorage().availableBytes

    fun getDeviceTotalRom(context: Context): Long = dataStorage().totalBytes

    fun getRemainingRamSize(context: Context): Long = memoryInfo(context).availMem

    fun getDeviceTotalRam(context: Context): Long = memoryInfo(context).totalMem

    /** Null unless the app may read it. */
    @Suppress("DEPRECATION")
    fun getIMEI(context: Context): String? = try {
        telephony(context)?.imei
    } catch (e: SecurityException) {
        null
    }

    /** Both ROM figures come from the same data partition. */
    private fun dataStorage() = StatFs(Environment.getDataDirectory().path)

    private fun telephony(context: Context) = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager

    private fun memoryInfo(context: Context) = ActivityManager.MemoryInfo().also {
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(it)
    }
}
