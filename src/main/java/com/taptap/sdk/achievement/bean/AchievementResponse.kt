/*
 * Holds a decoded achievement result, whose platinum achievement stays null when the response
 * omits it.
 */
package com.taptap.sdk.achievement.bean

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class AchievementResponse(
  val achievement: AchievementInfo,
  @SerialName("platinum_achievement")
  val platinumAchievement: AchievementInfo? = null
)
