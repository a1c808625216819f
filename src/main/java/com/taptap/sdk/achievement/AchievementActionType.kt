/*
 * Integer tags for achievement actions: plain report, successful unlock or successful progress
 * increment.
 */
package com.taptap.sdk.achievement

internal object AchievementActionType {
    /**
     * 默认行为，直接上报
     */
    const val DEFAULT = 0

    /**
     * 成就解锁成功
     */
    const val UNLOCK = 1

    /**
     * 成就进度累加成功
     */
    const val INCREMENT = 2

}
