/*
 * Carries an optional message and the achievement id it concerns, empty by default.
 */
package com.taptap.sdk.achievement.internal

class TapAchievementException(val message: String?, val achievementId: String = "")
