// Stand-in for the kit module's extensions.
package com.taptap.sdk.kit.internal.extensions

import android.content.pm.PackageManager
import android.content.res.Resources
import android.view.View
import com.taptap.sdk.kit.internal.TapTapKit
import java.util.UUID
import kotlin.math.roundToInt

/** Package name of the store client app. */
const val tapPkgName = "com.taptap"

fun generateSessionId(): String = UUID.randomUUID().toString()

fun isTapInstalled(): Boolean = try {
    TapTapKit.context.packageManager.getPackageInfo(tapPkgName, 0)
    true
} catch (e: PackageManager.NameNotFoundException) {
    false
}

fun View.gone() {
    visibility = View.GONE
}

fun View.visible() {
    visibility = View.VISIBLE
}

/** dp to whole pixels by the display density. */
fun Float.toPx(): Int = (this * Resources.getSystem().displayMetrics.density).roundToInt()
