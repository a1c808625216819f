/*
 * Forwards each bridge call to TapTapAchievement after a debug log and turns achievement events
 * into JSON strings for the engine side. unlock, increment, showAchievements and setToastEnable
 * pass their arguments straight through. registerCallback installs one TapAchievementCallback per
 * process, guarded by a flag kept in the companion object. Later registrations, even through other
 * instances, are only logged, and the first callback keeps receiving every event.
 */
package com.taptap.sdk.achievement.unity.internal

import androidx.annotation.Keep
import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.TapTapAchievementType
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.enginebridge.EngineBridgeCallback
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

@Keep
internal class BridgeAchievementServiceImpl : BridgeAchievementService {

    @Throws(InterruptedException::class)
    override fun unlock(
        achievementId: String
    ) {
        TapLogger.logd("BridgeAchievementServiceImpl", "unlock achievementId=$achievementId")
        TapTapAchievement.unlock(achievementId)
    }

    @Throws(InterruptedException::class)
    override fun increment(achievementId: String, steps: Int) {
        TapLogger.logd("BridgeAchievementServiceImpl", "increment achievementId=$achievementId steps=$steps")
        TapTapAchievement.increment(achievementId, steps)
    }

    override fun showAchievements() {
        TapLogger.logd("BridgeAchievementServiceImpl", "showAchievements")
        TapTapAchievement.showAchievements()
    }

    override fun setToastEnable(enable: Boolean) {
        TapLogger.logd("BridgeAchievementServiceImpl", "setToastEnable enable=$enable")
        TapTapAchievement.setToastEnable(enable)
    }

    override fun registerCallback(callback: EngineBridgeCallback) {
        TapLogger.logd("BridgeAchievementServiceImpl", "registerCallback")
        // compareAndSet turns false into true atomically, so if two threads register at once
        // exactly one wins; nothing here resets the flag, so a callback passed later never gets
        // events.
        if (hasRegisterCallback.compareAndSet(false, true)) {
            TapTapAchievement.registerCallback(
                callback = object : TapAchievementCallback {
                    override fun onAchievementSuccess(
                        code: Int,
                        result: TapTapAchievementResult?
                    ) {
                        // The success payload is flat, with state and code, while result holds the
                        // achievement details as a nested JSON string rather than an object, so
                        // the receiver must parse twice.
                        val resultObj = JSONObject()
                        resultObj.put("state", "success")
                        resultObj.put("code", code)
                        val innerJsonObj = JSONObject()
                        // With a null result, achievementId, achievementName and currentSteps
                        // store no key, because JSONObject.put with a null value adds no mapping.
                        innerJsonObj.put(
                            "achievementId",
                            result?.achievementId
                        )
                        innerJsonObj.put(
                            "achievementName",
                            result?.achievementName
                        )
                        // Any type other than PLATINUM, a null result included, is reported as
                        // NORMAL.
                        val achievementType =
                            if (result?.achievementType == TapTapAchievementType.PLATINUM) {
                                "PLATINUM"
                            } else {
                                "NORMAL"
                            }
                        innerJsonObj.put(
                            "achievementType",
                            achievementType
                        )
                        innerJsonObj.put(
                            "currentSteps",
                            result?.currentSteps
                        )
                        resultObj.put("result", innerJsonObj.toString())
                        callback.onResult(resultObj.toString())
                    }

                    override fun onAchievementFailure(
                        achievementId: String,
                        errorCode: Int,
                        errorMessage: String
                    ) {
                        // The failure payload keeps the id and error fields at top level next to
                        // state, and it has no code key, unlike the success payload.
                        val resultObj = JSONObject()
                        resultObj.put("state", "failure")
                        resultObj.put("achievementId", achievementId)
                        resultObj.put("errorCode", errorCode)
                        resultObj.put("errorMsg", errorMessage)
                        callback.onResult(resultObj.toString())
                    }
                }
            )
        } else {
            TapLogger.logd("BridgeAchievementServiceImpl", "registerCallback has been registered")
        }
    }

    companion object {
        /**
         * Kept in the companion object so the once-only registration holds across every instance
         * of this class in the process.
         */
        private val hasRegisterCallback = AtomicBoolean(false)
    }
}
