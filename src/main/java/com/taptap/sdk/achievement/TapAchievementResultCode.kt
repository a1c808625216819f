package com.taptap.sdk.achievement

/**
 * 成就结果码
 */
object TapAchievementResultCode {
    /**
     * 解锁成就成功
     */
    const val UNLOCK_ACHIEVEMENT_SUCCESS = 70001

    /**
     * 成就累加成功
     */
    const val INCREMENT_ACHIEVEMENT_SUCCESS = 70002

    /**
     * 未进行基础 SDK 初始化
     */
    const val NOT_INITIALIZED = 80000

    /**
     * 当前地区不支持，该功能无法正常使用
     */
    const val REGION_NOT_SUPPORTED = 80001

    /**
     * 玩家未登录，无法使用成就功能
     */
    const val LOGIN_REQUIRED = 80002

    /**
     * 成就请求失败，权限不足，请检查
     */
    const val ACCESS_DENIED = 80010

    /**
     *  成就异常，服务器处理异常
     */
    const val SERVER_ERROR = 80020

    /**
     * 成就请求失败，可能网络异常，请重试
     */
    const val NETWORK_ERROR = 80030

    /**
     * 成就未知错误
     */
    const val UNKNOWN_ERROR = 80100
}
