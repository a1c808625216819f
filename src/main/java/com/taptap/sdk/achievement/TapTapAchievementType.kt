/*
 * Two kinds of achievement a result can carry: normal and platinum.
 */
package com.taptap.sdk.achievement

/**
 * 成就类型：普通成就与白金成就
 */
enum class TapTapAchievementType {
    NORMAL,
    PLATINUM
}
