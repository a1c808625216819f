/*
 * Reports achievement SDK calls (init, start, success, fail) as business logs through the open-log
 * service. Each track method builds a string-to-string map of arguments and encodes it to JSON. If
 * encoding throws, it uses a fixed error text instead. The result goes under the single key "args"
 * to reportBizLog, which runs through runAsync. The log service and its helper are looked up
 * lazily on the first report, not when the object loads.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.achievement.extensions.runAsync
import com.taptap.sdk.common.services.OpenLogService
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.servicemanager.ServiceManager
import com.taptap.sdk.servicemanager.utils.ServiceManagerComponent
import kotlinx.serialization.encodeToString

private const val ACTION_INIT = "init"

private const val ACTION_START = "start"

private const val ACTION_SUCCESS = "success"

private const val ACTION_FAIL = "fail"

internal object AchievementTracker {
  init {
    // Referencing ServiceManagerComponent makes its object initialize when this tracker
    // initializes, before either lazy lookup below runs.
    ServiceManagerComponent
  }

  private val openLogService by lazy {
    // The cast throws on first access if getService returns null or another type.
    ServiceManager.getService(OpenLogService::class.java) as OpenLogService
  }

  /**
   * The helper may be null, so reportBizLog reaches it only through a safe call.
   */
  private val loggerHelper by lazy {
    openLogService.obtainOpenlog(
      businessIdentifier = "TapAchievement",
      businessVersion = "4.6.3",
    )
  }

  internal fun trackInit() {
    val argsMap =
      mutableMapOf(
        "func_name" to "init",
      )
    val args =
      try {
        TapJson.json.encodeToString<Map<String, String>>(argsMap)
      } catch (e: Exception) {
        TapLogger.loge(tag = "TapJson", exception = e)
        null
      } ?: "json convert error"
    reportBizLog(
      action = ACTION_INIT,
      paramMap =
        mapOf(
          "args" to args,
        ),
    )
  }

  internal fun trackStart(funcName: String, sessionId: String, achievementId: String = "") {
    val argsMap =
      mutableMapOf(
        "func_name" to funcName,
        "session_id" to sessionId,
      )
    // An empty achievementId leaves the key out: trackStart("unlock", "s1") encodes
    // {"func_name":"unlock","session_id":"s1"}.
    if (achievementId.isNotEmpty()) {
      argsMap["achievement_id"] = achievementId
    }
    val args =
      try {
        TapJson.json.encodeToString<Map<String, String>>(argsMap)
      } catch (e: Exception) {
        TapLogger.loge(tag = "TapJson", exception = e)
        null
      } ?: "json convert error"
    reportBizLog(
      action = ACTION_START,
      paramMap =
        mapOf(
          "args" to args,
        ),
    )
  }

  internal fun trackSuccess(funcName: String, sessionId: String, achievementId: String = "") {
    val argsMap =
      mutableMapOf(
        "func_name" to funcName,
        "session_id" to sessionId,
      )
    if (achievementId.isNotEmpty()) {
      argsMap["achievement_id"] = achievementId
    }
    val args =
      try {
        TapJson.json.encodeToString<Map<String, String>>(argsMap)
      } catch (e: Exception) {
        TapLogger.loge(tag = "TapJson", exception = e)
        null
      } ?: "json convert error"
    reportBizLog(
      action = ACTION_SUCCESS,
      paramMap =
        mapOf(
          "args" to args,
        ),
    )
  }

  internal fun trackFail(
    funcName: String,
    sessionId: String,
    achievementId: String = "",
    errorCode: Int? = null,
    errorMessage: String? = null
  ) {
    val argsMap =
      mutableMapOf(
        "func_name" to funcName,
        "session_id" to sessionId,
      )
    // The map holds only strings, so an errorCode of 7 is stored as "7"; null codes and messages
    // add no key.
    if (errorCode != null) {
      argsMap["error_code"] = errorCode.toString()
    }
    errorMessage?.let {
      argsMap["error_msg"] = it
    }
    if (achievementId.isNotEmpty()) {
      argsMap["achievement_id"] = achievementId
    }
    val args =
      try {
        TapJson.json.encodeToString<Map<String, String>>(argsMap)
      } catch (e: Exception) {
        TapLogger.loge(tag = "TapJson", exception = e)
        null
      } ?: "json convert error"
    reportBizLog(
      action = ACTION_FAIL,
      paramMap =
        mapOf(
          "args" to args,
        ),
    )
  }

  private fun reportBizLog(
    action: String,
    paramMap: Map<String, String> = emptyMap(),
  ) = runAsync {
    TapLogger.logi(tag = LOGGER_TAG, message = "reportBizLog: action=$action, params=$paramMap")
    // With a null helper, nothing is reported, though the info line above is still logged.
    loggerHelper?.reportBusinessLog(action = action, params = paramMap)
  }
}
