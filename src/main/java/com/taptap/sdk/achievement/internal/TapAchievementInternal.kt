/*
 * Runs achievement unlock and step-increment actions and reports their results to registered
 * callbacks. Each action first passes the init, region and login checks, then resends records
 * stored by earlier actions, then stores its own record, and only after that checks the network
 * and sends the request. A stored record is removed once the server answers with success or a
 * server error, so an action that fails offline is sent again by the next action. The key of a
 * record in flight is held in uploadingList, which stops the resend pass from sending it a second
 * time. The achievements page opens in the TapTap app when it is installed, and otherwise in a web
 * dialog over the top activity.
 */
package com.taptap.sdk.achievement.internal

import android.content.Intent
import android.net.Uri
import android.widget.Toast
import com.taptap.sdk.achievement.AchievementActionType
import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapAchievementResultCode
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.TapTapAchievementType
import com.taptap.sdk.achievement.bean.AchievementInfo
import com.taptap.sdk.achievement.bean.AchievementResponse
import com.taptap.sdk.achievement.extensions.runOnMain
import com.taptap.sdk.achievement.ui.AchievementToastManager
import com.taptap.sdk.achievement.web.AchievementWebFragment
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.service.InitializerService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.kit.internal.callback.TapTapCallback
import com.taptap.sdk.kit.internal.exception.TapTapException
import com.taptap.sdk.kit.internal.extensions.generateSessionId
import com.taptap.sdk.kit.internal.extensions.isTapInstalled
import com.taptap.sdk.kit.internal.extensions.tapPkgName
import com.taptap.sdk.kit.internal.http.TapHttpException
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.NetworkUtil
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.decodeFromString

/**
 * Shows the toast straight away, with no validity checks and no callbacks.
 */
internal fun testToast(achievementInfo: AchievementInfo) {
  AchievementToastManager.showToast(achievementInfo)
}

/**
 * Checks run in order (init, then region, then login). The first failure reports its code
 * (NOT_INITIALIZED, REGION_NOT_SUPPORTED or LOGIN_REQUIRED) and stops, so each call reports at
 * most one error.
 */
internal fun checkActionValid(achievementId: String = ""): Boolean {
  // The error carries the given id, which is empty when called from showAchievements.
  if (!checkInit()) {
    logInfo("checkActionValid fail, need initialize first")
    TapAchievementInternal.notifyAchievementError(
      achievementId, TapAchievementResultCode.NOT_INITIALIZED, "Currently not initialized, please initialize first."
    )
    return false
  }
  if (!checkRegion()) {
    logInfo("checkActionValid fail, region not supported")
    TapAchievementInternal.notifyAchievementError(
      achievementId, TapAchievementResultCode.REGION_NOT_SUPPORTED, "Current RegionType not supported, only support TapTapRegionType.CN"
    )
    return false
  }
  if (!checkLogin()) {
    logInfo("checkActionValid fail, need login first")
    TapAchievementInternal.notifyAchievementError(
      achievementId, TapAchievementResultCode.LOGIN_REQUIRED, "Currently not logged in, please login first."
    )
    return false
  }
  return true
}

/**
 * Reads network state through the kit's application context.
 */
internal fun isNetworkAvailable() = NetworkUtil.isNetworkAvailable(TapTapKit.context)

/**
 * Only RegionType.CN passes, and regionType starts as CN.
 */
internal fun checkRegion() = TapAchievementInternal.regionType == RegionType.CN

internal fun checkLogin(): Boolean {
  // A missing login service, a missing account or a null sdkToken all count as logged out.
  return ServiceManager.getService(LoginService::class.java)?.getCurrentTapAccount()?.sdkToken != null
}

internal fun checkInit(): Boolean {
  // isInitialized starts false, so every action fails with NOT_INITIALIZED until it is set to
  // true.
  return TapAchievementInternal.isInitialized
}

object TapAchievementInternal {

    var regionType = RegionType.CN
    var clientId = ""
    var clientToken = ""
    var isInitialized = false
    /**
     * Callbacks are notified in the order they were registered. Each dispatch iterates over a
     * copy, so a callback may register or unregister others while it runs.
     */
    private val achievementCallbacks = mutableListOf<TapAchievementCallback>()
    /**
     * Keys of stored records whose request is in flight. A key is removed only on success or on a
     * server error, so after any other failure it stays, and the resend pass skips that record for
     * as long as the key remains.
     */
    private val uploadingList = mutableListOf<String>()
    var isToastEnable = true

    /**
     * Fetched on first use, which is the first showAchievements call made while TapTap is
     * installed.
     */
    private val initializerService: InitializerService by lazy {
        ServiceManager.getService(InitializerService::class.java) as InitializerService
    }

    fun unlockAchievement(achievementId: String?) {
        // runBlocking blocks the calling thread until every step below has returned.
        runBlocking(Dispatchers.IO) {
            logInfo("invoke unlockAchievement")
            // A null id returns with no callback and no tracking.
            if (achievementId == null) return@runBlocking
            if (!checkActionValid(achievementId)) return@runBlocking
            // 触发上次缓存数据上传
            tryUploadLocalData()
            // 存储本次动作数据
            val sessionId = achievementId
            // Saved after the resend pass, so this record is not picked up there and sent twice.
            // Saved before the network check, so an offline unlock survives to be resent later.
            AchievementDataStore.saveUnlockData(sessionId, achievementId)
            // When offline, callbacks get NETWORK_ERROR but the stored record is kept.
            if (!isNetworkAvailable()) {
                logInfo("checkActionValid fail, network not available")
                // notify error to user
                notifyAchievementError(
                    achievementId,
                    TapAchievementResultCode.NETWORK_ERROR,
                    "The network is currently unavailable"
                )
                return@runBlocking
            }
            unlockAchievementInternal(achievementId, sessionId)
        }
    }

    /**
     * An empty sessionId means there is no stored record, so nothing is marked in flight or
     * removed afterwards.
     */
    private suspend fun unlockAchievementInternal(achievementId: String, sessionId: String = "") {
        if (sessionId.isNotEmpty() && sessionId !in uploadingList) {
            uploadingList.add(sessionId)
        }
        // This tracking id is separate from the storage key. It links the start event with its
        // success or fail event.
        val trackSessionId = generateSessionId()
        AchievementTracker.trackStart("unlock", trackSessionId, achievementId)
        TapAchievementApi.unlockAchievement(
            achievementId,
            object : TapTapCallback<AchievementResponse> {
                override fun onSuccess(result: AchievementResponse) {
                    logInfo("unlockAchievement success, result=$result")
                    AchievementTracker.trackSuccess("unlock", trackSessionId, achievementId)
                    // An UNLOCK result reaches callbacks only if something was newly unlocked.
                    notifyAchievementSuccess(
                        TapAchievementResultCode.UNLOCK_ACHIEVEMENT_SUCCESS,
                        AchievementActionType.UNLOCK,
                        result
                    )
                    // The record is removed only after the callbacks have been queued.
                    if (sessionId.isNotEmpty()) {
                        uploadingList.remove(sessionId)
                        logInfo("remove unlock data: sessionId=$sessionId")
                        AchievementDataStore.removeUnlockData(sessionId)
                    }
                }

                override fun onFail(exception: TapTapException) {
                    logError("unlockAchievement fail, cause=${exception.message}", exception)
                    // ServerError is tracked, drops the stored record and notifies ACCESS_DENIED
                    // or SERVER_ERROR. ParseDataError is only tracked. Any other exception sends
                    // UNKNOWN_ERROR but is not tracked as a failure, and its record stays stored.
                    when (exception) {
                        is TapHttpException.ServerError -> {
                            AchievementTracker.trackFail(
                                "unlock",
                                trackSessionId,
                                achievementId,
                                exception.error.code,
                                exception.error.msg
                            )
                            // The server has answered, so the record is dropped and never resent.
                            if (sessionId.isNotEmpty()) {
                                uploadingList.remove(sessionId)
                                logInfo("remove unlock data: sessionId=$sessionId")
                                AchievementDataStore.removeUnlockData(sessionId)
                            }
                            // notify error to user
                            val achievementErrorCode = when {
                                // access_denied maps to ACCESS_DENIED, and every other server
                                // error maps to SERVER_ERROR.
                                exception.error.error == "access_denied" -> TapAchievementResultCode.ACCESS_DENIED
                                else -> TapAchievementResultCode.SERVER_ERROR
                            }
                            // The server's error string becomes the message, or an empty string
                            // when it is null.
                            notifyAchievementError(
                                achievementId,
                                achievementErrorCode,
                                exception.error.error ?: ""
                            )
                        }
                        is TapHttpException.ParseDataError -> {
                            // No callback fires here, and both the stored record and its in-flight
                            // mark stay.
                            AchievementTracker.trackFail(
                                "unlock",
                                trackSessionId,
                                achievementId,
                                exception.httpCode,
                                exception.message
                            )
                        }
                        else -> {
                            // notify error to user
                            notifyAchievementError(
                                achievementId,
                                TapAchievementResultCode.UNKNOWN_ERROR,
                                "Unknown error: ${exception.message}"
                            )
                        }
                    }
                }
            }
        )
    }

    /**
     * Resends every stored unlock record first, then every stored increment record, skipping keys
     * already in flight. It blocks the calling thread, even when nested inside an action's
     * runBlocking. The Unit? return is null when there is no increment data.
     */
    fun tryUploadLocalData(): Unit? = runBlocking {
        val localUnlockData = AchievementDataStore.getLocalUnlockData()
        localUnlockData?.keys()?.forEach {
            if (!uploadingList.contains(it)) {
                // An empty value or one that fails to decode is logged and skipped, but it is left
                // in storage.
                val jsonVal = localUnlockData.getString(it)
                val localAchievementInfo =
                    if (jsonVal.isNullOrEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<AchievementLocalData>(jsonVal)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                if (localAchievementInfo != null) {
                    logInfo("try upload unlock: key=$it, achievementId=${localAchievementInfo.achievementId}")
                    // The stored key is passed as sessionId, so a success or a server error
                    // removes exactly this record.
                    unlockAchievementInternal(localAchievementInfo.achievementId, it)
                }
            }
        }
        val localIncrementData = AchievementDataStore.getLocalIncrementData()
        localIncrementData?.keys()?.forEach {
            if (!uploadingList.contains(it)) {
                val jsonVal = localIncrementData.getString(it)
                val localAchievementInfo =
                    if (jsonVal.isNullOrEmpty()) {
                        null
                    } else {
                        try {
                            TapJson.json.decodeFromString<AchievementLocalData>(jsonVal)
                        } catch (e: Exception) {
                            TapLogger.loge("TapJson", throwable = e)
                            null
                        }
                    }
                if (localAchievementInfo != null) {
                    logInfo("try upload increment: key=$it, achievementId=${localAchievementInfo.achievementId}, steps=${localAchievementInfo.steps}")
                    // Each stored record is sent with its own saved steps, under its own key.
                    incrementAchievementInternal(
                        localAchievementInfo.achievementId,
                        localAchievementInfo.steps,
                        it
                    )
                }
            }
        }
    }

    /**
     * Unlike unlock, each call gets a fresh random key. Two increments of one achievement are
     * therefore stored and sent as separate records, and steps defaults to 0.
     */
    fun incrementSteps(achievementId: String, steps: Int = 0) {
        runBlocking(Dispatchers.IO) {
            logInfo("invoke incrementSteps")
            if (!checkActionValid(achievementId)) return@runBlocking
            val sessionId = UUID.randomUUID().toString()
            // The resend pass runs before the new record is saved, so the new record is sent only
            // by the direct call below.
            tryUploadLocalData()
            logInfo("save increment data: key=$sessionId, achievementId=$achievementId, steps=$steps")
            // The argument order here is (id, steps, key), while saveUnlockData takes the key
            // first.
            AchievementDataStore.saveIncrementData(achievementId, steps, sessionId)
            if (!isNetworkAvailable()) {
                logInfo("checkActionValid fail, network not available")
                // notify error to user
                notifyAchievementError(
                    achievementId,
                    TapAchievementResultCode.NETWORK_ERROR,
                    "The network is currently unavailable"
                )
                return@runBlocking
            }
            incrementAchievementInternal(achievementId, steps, sessionId)
        }
    }

    private suspend fun incrementAchievementInternal(
        achievementId: String,
        steps: Int,
        sessionId: String = ""
    ) {
        // Marked in flight before the request, so a concurrent resend pass does not resend it.
        if (sessionId.isNotEmpty() && sessionId !in uploadingList) {
            uploadingList.add(sessionId)
        }
        val trackSessionId = generateSessionId()
        AchievementTracker.trackStart("increment", trackSessionId, achievementId)
        TapAchievementApi.incrementSteps(
            achievementId,
            steps,
            object : TapTapCallback<AchievementResponse> {
                override fun onSuccess(result: AchievementResponse) {
                    logInfo("incrementSteps success: result=$result, sessionId=$sessionId")
                    AchievementTracker.trackSuccess("increment", trackSessionId, achievementId)
                    // The INCREMENT step update always reaches callbacks but shows no toast.
                    // The toast and the unlock notice come only from the UNLOCK call below.
                    notifyAchievementSuccess(
                        TapAchievementResultCode.INCREMENT_ACHIEVEMENT_SUCCESS,
                        AchievementActionType.INCREMENT,
                        result
                    )
                    // An increment that completes the achievement also sends an UNLOCK result. For
                    // example, with newlyUnlocked true and no platinum achievement, callbacks get
                    // an INCREMENT result with currentSteps and then an UNLOCK result, and one
                    // toast is shown.
                    if (result.achievement.newlyUnlocked) {
                        notifyAchievementSuccess(
                            TapAchievementResultCode.UNLOCK_ACHIEVEMENT_SUCCESS,
                            AchievementActionType.UNLOCK,
                            result
                        )
                    }
                    // The stored increment record is removed only after a successful answer, and
                    // likewise after a server error below.
                    if (sessionId.isNotEmpty()) {
                        uploadingList.remove(sessionId)
                        logInfo("remove increment data: sessionId=$sessionId")
                        AchievementDataStore.removeIncrementData(sessionId)
                    }
                }

                override fun onFail(exception: TapTapException) {
                    logError("incrementSteps fail, cause=${exception.message}", exception)
                    // The failure handling matches unlock: ServerError drops the record, while
                    // parse and other failures leave it stored.
                    when (exception) {
                        is TapHttpException.ServerError -> {
                            AchievementTracker.trackFail(
                                "increment",
                                trackSessionId,
                                achievementId,
                                exception.error.code,
                                exception.error.msg
                            )
                            if (sessionId.isNotEmpty()) {
                                uploadingList.remove(sessionId)
                                logInfo("remove increment data: sessionId=$sessionId")
                                AchievementDataStore.removeIncrementData(sessionId)
                            }
                            // notify error to user
                            val achievementErrorCode = when {
                                // Only the exact string access_denied maps to ACCESS_DENIED.
                                exception.error.error == "access_denied" -> TapAchievementResultCode.ACCESS_DENIED
                                else -> TapAchievementResultCode.SERVER_ERROR
                            }
                            notifyAchievementError(
                                achievementId,
                                achievementErrorCode,
                                exception.error.error ?: ""
                            )
                        }
                        is TapHttpException.ParseDataError -> {
                            // The failure is tracked with the HTTP code, and no callback fires.
                            AchievementTracker.trackFail(
                                "increment",
                                trackSessionId,
                                achievementId,
                                exception.httpCode,
                                exception.message
                            )
                        }
                        else -> {
                            // notify error to user
                            notifyAchievementError(
                                achievementId,
                                TapAchievementResultCode.UNKNOWN_ERROR,
                                "Unknown error: ${exception.message}"
                            )
                        }
                    }
                }
            }
        )
    }

    fun showAchievements() {
        logInfo("invoke showAchievements")
        // The checks run with an empty id, so any error callback receives an empty achievementId.
        if (!checkActionValid()) return
        val sessionId = generateSessionId()
        AchievementTracker.trackStart("showAchievements", sessionId)
        // Both branches use the same tracking id, which ties the start event to its success or
        // fail event.
        if (isTapInstalled()) {
            // 有TapTap客户端，直接启动
            val url = initializerService.getAchievementUrl("uri")
            val intent = Intent()
            intent.data = Uri.parse(url)
            // Restricting the intent to the TapTap package keeps other apps from handling the URI.
            intent.setPackage(tapPkgName)
            // This flag is required by Android when starting an activity from a non-Activity
            // context such as the kit context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            TapTapKit.context.startActivity(intent)
            AchievementTracker.trackSuccess("showAchievements", sessionId)
        } else {
            val topActivity = TapActivityLifecycleTracker.getTopActivity()
            // With no activity to host the dialog, a short toast is shown and the failure is
            // tracked with code -1.
            if (topActivity == null) {
                Toast.makeText(
                    TapTapKit.context,
                    "未安装TapTap客户端",
                    Toast.LENGTH_SHORT
                ).show()
                AchievementTracker.trackFail("showAchievements", sessionId, errorCode = -1, errorMessage = "未找到top activity")
                return
            }
            // Success is tracked before the dialog is shown.
            AchievementTracker.trackSuccess("showAchievements", sessionId)
            val dialog = AchievementWebFragment()
            // The dialog is attached through the activity's framework fragmentManager, under the
            // tag achv_page.
            dialog.show(topActivity.fragmentManager, "achv_page")
        }
    }

    fun registerAchievementCallback(callback: TapAchievementCallback) {
        // Duplicates are found with equals, so a callback registered twice is still notified once.
        if (!achievementCallbacks.contains(callback)) {
            achievementCallbacks.add(callback)
        }
    }

    fun unregisterAchievementCallback(callback: TapAchievementCallback) {
        // Removing a callback that was never registered does nothing.
        achievementCallbacks.remove(callback)
    }

    fun notifyAchievementError(achievementId: String = "", errorCode: Int, errorMsg: String = "") {
        // Errors reach callbacks directly on the caller's thread, which inside the actions is the
        // IO thread. Success results go through runOnMain instead.
        achievementCallbacks.toTypedArray().forEach {
            it.onAchievementFailure(achievementId, errorCode, errorMsg)
        }
    }

    /**
     * DEFAULT sends only the code. INCREMENT sends the current step result and returns. UNLOCK
     * continues only when the achievement or the platinum achievement was newly unlocked, and then
     * shows a toast and sends a result for each one that was.
     */
    private fun notifyAchievementSuccess(
        code: Int,
        type: Int = AchievementActionType.DEFAULT,
        response: AchievementResponse? = null
    ): Job {
        // The returned Job is ignored by every caller in this object, so dispatch is not awaited.
        return runOnMain {
            if (type == AchievementActionType.DEFAULT) {
                achievementCallbacks.toTypedArray().forEach { it.onAchievementSuccess(code) }
                return@runOnMain
            }
            // Types other than DEFAULT need the response. Without it nothing is sent.
            if (response == null) return@runOnMain
            // A type other than INCREMENT or UNLOCK skips this block and goes straight to the
            // newly-unlocked checks below.
            when (type) {
                AchievementActionType.INCREMENT -> {
                    achievementCallbacks.toTypedArray().forEach {
                        it.onAchievementSuccess(
                            code,
                            TapTapAchievementResult(
                                achievementId = response.achievement.id,
                                achievementName = response.achievement.name,
                                achievementType = TapTapAchievementType.NORMAL,
                                currentSteps = response.achievement.currentSteps
                            )
                        )
                    }
                    return@runOnMain
                }
                AchievementActionType.UNLOCK -> {
                    // Continues when either flag is set. For example, achievement.newlyUnlocked
                    // false with platinum newlyUnlocked true reaches only the platinum block
                    // below.
                    if ((response.platinumAchievement == null || !response.platinumAchievement.newlyUnlocked) &&
                        !response.achievement.newlyUnlocked
                    ) {
                        return@runOnMain
                    }
                }
            }
            // The two blocks run independently, so one response can send two results with the same
            // code: NORMAL first, then PLATINUM.
            if (response.achievement.newlyUnlocked) {
                // 显示成就toast
                AchievementToastManager.showToast(response.achievement)
                achievementCallbacks.toTypedArray().forEach {
                    it.onAchievementSuccess(
                        code,
                        TapTapAchievementResult(
                            achievementId = response.achievement.id,
                            achievementName = response.achievement.name,
                            achievementType = TapTapAchievementType.NORMAL,
                            currentSteps = response.achievement.currentSteps
                        )
                    )
                }
            }
            // Platinum results are reported with type PLATINUM and the platinum achievement's own
            // id, name and steps.
            if (response.platinumAchievement != null && response.platinumAchievement.newlyUnlocked) {
                // 显示toast
                AchievementToastManager.showToast(response.platinumAchievement)
                achievementCallbacks.toTypedArray().forEach {
                    it.onAchievementSuccess(
                        code,
                        TapTapAchievementResult(
                            achievementId = response.platinumAchievement.id,
                            achievementName = response.platinumAchievement.name,
                            achievementType = TapTapAchievementType.PLATINUM,
                            currentSteps = response.platinumAchievement.currentSteps
                        )
                    )
                }
            }
        }
    }
}
