package com.taptap.sdk.achievement

/**
 * 成就解锁/累加后，回调通知解锁/累计结果
 */
interface TapAchievementCallback {
    /**
     * 成就回调的成功，会返回成就id，名称、类型、累计进度
     * @param code 成功返回错误码
     * @param result 成功返回成就结果
     */
    fun onAchievementSuccess(
        code: Int,
        result: TapTapAchievementResult? = null
    )

    /**
     * 成就回调的失败，会返回成就id、错误码、错误信息
     * @param achievementId 失败成就id
     * @param errorCode 失败错误码
     * @param errorMessage 失败错误信息
     */
    fun onAchievementFailure(
        achievementId: String = "",
        errorCode: Int,
        errorMessage: String
    )
}
