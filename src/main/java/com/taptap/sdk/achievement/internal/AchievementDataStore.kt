/*
 * Keeps achievement unlock and increment records for the logged-in user in key-value storage. Each
 * kind is one JSON object keyed by session id, and each value is a serialized AchievementLocalData
 * string. Save methods read the stored object, add or overwrite one session's entry, and write the
 * whole object back. Remove methods delete one entry, and the getters return the parsed object.
 * Every method first resolves the current account's openId and stops when none is logged in, while
 * getSPName keeps each user's records under a separate storage name.
 */
package com.taptap.sdk.achievement.internal

import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.json.TapJson
import com.taptap.sdk.kit.internal.utils.CommonUtils
import com.taptap.sdk.kit.internal.utils.KVUtil
import com.taptap.sdk.login.api.LoginService
import com.taptap.sdk.servicemanager.ServiceManager
import kotlinx.serialization.encodeToString
import org.json.JSONException
import org.json.JSONObject

internal object AchievementDataStore {

    private const val SP_KEY_INCREMENT = "achv_increment"
    private const val SP_KEY_UNLOCK = "achv_unlock"

    /**
     * Resolved on first use; the cast assumes a LoginService is registered with ServiceManager.
     */
    private val loginService: LoginService by lazy {
        ServiceManager.getService(LoginService::class.java) as LoginService
    }


    @Synchronized
    fun saveUnlockData(achievementId: String, sessionId: String) {
        // With no logged-in account nothing is stored.
        val userId = loginService.getCurrentTapAccount()?.openId ?: return

        // A stored string that is not valid JSON makes JSONObject throw, and this method does not
        // catch it.
        val json = (KVUtil.getString(SP_KEY_UNLOCK, getSPName(userId))
            ?.let { JSONObject(it) }
            ?: JSONObject())

        val currentUnlockTime = System.currentTimeMillis()

        val content = AchievementLocalData(
            achievementId = achievementId,
            timestamp = currentUnlockTime,
            sessionId = sessionId
        )

        // If serialization fails, an entry is still written, holding the literal text "json
        // convert error" in place of a record.
        val contentJson = try {
            TapJson.json.encodeToString(content)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        } ?: "json convert error"

        // put replaces any earlier entry under the same session id, so each session keeps only its
        // latest record.
        json.put(sessionId, contentJson)

        KVUtil.putString(SP_KEY_UNLOCK, json.toString(), getSPName(userId))
    }

    @Synchronized
    fun removeUnlockData(sessionId: String) {
        val userId = loginService.getCurrentTapAccount()?.openId ?: return

        // When nothing has been stored yet, nothing is removed or written.
        KVUtil.getString(SP_KEY_UNLOCK, getSPName(userId))?.let {
            val json = JSONObject(it)

            json.remove(sessionId)

            KVUtil.putString(SP_KEY_UNLOCK, json.toString(), getSPName(userId))
        }
    }

    @Synchronized
    fun saveIncrementData(achievementId: String, steps: Int, sessionId: String) {
        val userId = loginService.getCurrentTapAccount()?.openId ?: return

        val json = (KVUtil.getString(SP_KEY_INCREMENT, getSPName(userId))
            ?.let { JSONObject(it) }
            ?: JSONObject())

        val currentIncrementTime = System.currentTimeMillis()

        // Unlike unlock records, these carry the step count reported for the session.
        val content = AchievementLocalData(
            achievementId = achievementId,
            steps = steps,
            timestamp = currentIncrementTime,
            sessionId = sessionId
        )

        val contentJson = try {
            TapJson.json.encodeToString(content)
        } catch (e: Exception) {
            TapLogger.loge("TapJson", throwable = e)
            null
        } ?: "json convert error"

        json.put(sessionId, contentJson)

        KVUtil.putString(SP_KEY_INCREMENT, json.toString(), getSPName(userId))
    }

    @Synchronized
    fun removeIncrementData(sessionId: String) {
        val userId = loginService.getCurrentTapAccount()?.openId ?: return

        KVUtil.getString(SP_KEY_INCREMENT, getSPName(userId))?.let {
            val json = JSONObject(it)

            json.remove(sessionId)

            KVUtil.putString(SP_KEY_INCREMENT, json.toString(), getSPName(userId))
        }
    }

    /**
     * Returns null when no account is logged in or nothing is stored yet; malformed stored text
     * reaches the caller as JSONException.
     */
    @Throws(JSONException::class)
    fun getLocalUnlockData(): JSONObject? {
        val userId = loginService.getCurrentTapAccount()?.openId ?: return null

        return KVUtil.getString(SP_KEY_UNLOCK, getSPName(userId))
            ?.let { JSONObject(it) }
    }

    @Throws(JSONException::class)
    fun getLocalIncrementData(): JSONObject? {
        val userId = loginService.getCurrentTapAccount()?.openId ?: return null

        return KVUtil.getString(SP_KEY_INCREMENT, getSPName(userId))
            ?.let { JSONObject(it) }
    }
}

// Per-user storage name: MD5 of the user id followed by "_", or empty for an empty id.
fun getSPName(userId: String): String {
    return StringBuilder().apply {
        if (userId.isNotEmpty()) {
            // Hashing the UTF-8 bytes makes the same id give the same name regardless of the
            // platform's default charset.
            append(CommonUtils.getMD5(userId.toByteArray(Charsets.UTF_8)))
            append("_")
        }
    }.toString()
}
