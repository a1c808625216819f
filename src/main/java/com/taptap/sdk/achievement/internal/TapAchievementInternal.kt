package com.taptap.sdk.achievement.internal

import com.taptap.sdk.achievement.bean.AchievementInfo
import com.taptap.sdk.achievement.ui.AchievementToastManager
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.utils.NetworkUtil
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager

internal fun testToast(achievementInfo: AchievementInfo) {
  AchievementToastManager.showToast(achievementInfo)
}

/**
 * Checks run in order (init, then region, then login). The first failure reports its code (80000,
 * 80001 or 80002) and stops, so each call reports at most one error.
 */
internal fun checkActionValid(achievementId: String = ""): Boolean {
  if (!checkInit()) {
    logInfo("checkActionValid fail, need initialize first")
    TapAchievementInternal.notifyAchievementError(
      achievementId, 80000, "Currently not initialized, please initialize first."
    )
    return false
  }
  if (!checkRegion()) {
    logInfo("checkActionValid fail, region not supported")
    TapAchievementInternal.notifyAchievementError(
      achievementId, 80001, "Current RegionType not supported, only support TapTapRegionType.CN"
    )
    return false
  }
  if (!checkLogin()) {
    logInfo("checkActionValid fail, need login first")
    TapAchievementInternal.notifyAchievementError(
      achievementId, 80002, "Currently not logged in, please login first."
    )
    return false
  }
  return true
}

internal fun isNetworkAvailable() = NetworkUtil.isNetworkAvailable(TapTapKit.context)

/**
 * Every region other than CN fails this check.
 */
internal fun checkRegion() = TapAchievementInternal.regionType == RegionType.CN

/**
 * Logged in means the current account has an sdkToken. This is false when no LoginService is
 * registered.
 */
internal fun checkLogin(): Boolean {
  return ServiceManager.getService(LoginService::class.java)?.currentTapAccount?.sdkToken != null
}

internal fun checkInit(): Boolean {
  return TapAchievementInternal.isInitialized
}
