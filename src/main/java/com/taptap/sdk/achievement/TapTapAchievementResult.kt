package com.taptap.sdk.achievement

/**
 * 成就信息
 * @param achievementId 成就Id
 * @param achievementName 成就名称
 * @param achievementType 成就类型
 * @param currentSteps 当前累计进度
 */
data class TapTapAchievementResult(
    val achievementId: String,
    val achievementName: String,
    val achievementType: TapTapAchievementType = TapTapAchievementType.NORMAL,
    val currentSteps: Long = 0
)
