/*
 * kotlinx.serialization model of an achievement; current_steps and newly_unlocked use snake_case
 * keys, and absent fields take defaults.
 */
package com.taptap.sdk.achievement.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AchievementInfo(
    @SerialName("current_steps")
    val currentSteps: Long = 0,
    val id: String = "",
    val name: String = "",
    @SerialName("newly_unlocked")
    val newlyUnlocked: Boolean = false
)
