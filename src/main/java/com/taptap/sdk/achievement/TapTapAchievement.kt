/*
 * Public entry point for achievements. Every call first checks that the base SDK is initialized
 * and returns silently if it is not; otherwise it passes the request straight to
 * TapAchievementInternal. The toast flag and callback registration set state on that shared
 * internal object.
 */
package com.taptap.sdk.achievement

import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.initializer.api.check.TapSdkChecker

object TapTapAchievement {

    /**

     * 最直接的 解锁接口，无论什么原因导致 达成成就的条件都可以通过此接口直接解锁成就。

     */

    @JvmStatic
    fun unlock(achievementId: String) {
        // Before initialization the unlock is dropped and nothing is reported to callbacks from
        // here.
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapAchievementInternal.unlockAchievement(achievementId)
    }

    /**

     * 累加一个成就的进度

     */
    @JvmStatic
    fun increment(achievementId: String, steps: Int = 0) {
        // Java callers must pass both arguments because there is no @JvmOverloads, and steps is
        // forwarded unchecked.
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapAchievementInternal.incrementSteps(achievementId, steps)
    }

    /**

     * 直接弹出成就列表的弹窗

     */
    @JvmStatic
    fun showAchievements() {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapAchievementInternal.showAchievements()
    }

    /**
     *  可以传递当前的Toast的开关，true 是允许 SDK 展示成就动画，false 是隐藏 SDK 动画回调
     */
    @JvmStatic
    fun setToastEnable(enable: Boolean) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        // The flag is stored only after initialization; an earlier call is lost, not applied
        // later.
        TapAchievementInternal.isToastEnable = enable
    }

    @JvmStatic
    fun registerCallback(callback: TapAchievementCallback) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        // Callbacks registered before initialization are skipped, so register afterwards.
        TapAchievementInternal.registerAchievementCallback(callback)
    }

    @JvmStatic
    fun unregisterCallback(callback: TapAchievementCallback) {
        if (!TapSdkChecker.checkInitialize()) {
            return
        }
        TapAchievementInternal.unregisterAchievementCallback(callback)
    }

}
