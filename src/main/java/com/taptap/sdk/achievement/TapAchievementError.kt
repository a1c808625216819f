/*
 * Pairs an achievement error code with its message; the code defaults to -1.
 */
package com.taptap.sdk.achievement

internal data class TapAchievementError(
    val errorCode: Int = -1,
    val errorMessage: String = ""
)
