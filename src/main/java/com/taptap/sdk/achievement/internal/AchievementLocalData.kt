/*
 * Serializable record of one locally kept achievement update; kotlinx decoding fills any absent
 * field with its default.
 */
package com.taptap.sdk.achievement.internal

import kotlinx.serialization.Serializable

@Serializable
data class AchievementLocalData(
    val achievementId: String = "",
    val achievementType: Int = -1,
    val steps: Int = -1,
    val timestamp: Long = 0,
    val sessionId: String = ""
)
