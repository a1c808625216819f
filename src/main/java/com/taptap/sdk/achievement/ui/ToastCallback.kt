package com.taptap.sdk.achievement.ui

/**
 * Told by AchievementToastView when a toast has finished showing.
 */
interface ToastCallback {
    fun onAnimEnd()
}
