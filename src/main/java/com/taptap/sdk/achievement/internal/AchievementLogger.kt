/*
 * Wrappers that send achievement debug, info and error messages to TapLogger under one shared tag.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.kit.internal.TapLogger

const val LOGGER_TAG = "TapAchievementLog"

fun logDebug(msg: String) {
    TapLogger.logd(LOGGER_TAG, msg)
}

fun logInfo(msg: String) {
    TapLogger.logi(LOGGER_TAG, msg)
}

/**
 * The message may be left out, but a throwable is always required.
 */
fun logError(msg: String? = null, t: Throwable) {
    TapLogger.loge(LOGGER_TAG, msg, t)
}
