/*
 * Declares the achievement calls an engine bridge can invoke by method name, with each string in
 * EngineBridgeParams naming the bridge argument bound to a Kotlin parameter.
 * BridgeAchievementServiceImpl implements it by forwarding to TapTapAchievement, and
 * registerCallback is the path by which results go back as JSON strings.
 */
package com.taptap.sdk.achievement.unity.internal

import androidx.annotation.Keep
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import com.taptap.sdk.kit.internal.enginebridge.IEngineBridgeService
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeMethod
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeParams
import com.taptap.sdk.kit.internal.enginebridge.annotation.EngineBridgeService

@Keep
@EngineBridgeService("BridgeAchievementService")
internal interface BridgeAchievementService : IEngineBridgeService {

    // 解锁成就
    @EngineBridgeMethod(method = "unlock")
    @Throws(InterruptedException::class)
    fun unlock(
        @EngineBridgeParams("achievementId")
        achievementId: String
    )

    // 增加完成步数
    @EngineBridgeMethod(method = "increment")
    @Throws(InterruptedException::class)
    fun increment(
        @EngineBridgeParams("achievementId")
        achievementId: String,
        @EngineBridgeParams("steps")
        steps: Int
    )

    // 打开成就列表
    @EngineBridgeMethod(method = "showAchievements")
    fun showAchievements()

    // 设置成就通知条的打开/关闭
    @EngineBridgeMethod(method = "setToastEnable")
    fun setToastEnable(
        @EngineBridgeParams("enableToast")
        enable: Boolean
    )

    /**
     * Unlike the other methods, its parameter has no EngineBridgeParams name, and the
     * implementation installs only the first callback it receives in the process.
     */
    @EngineBridgeMethod(method = "registerCallback")
    fun registerCallback(callback: EngineBridgeCallback)
}
