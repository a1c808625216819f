/*
 * Drives the Unity bridge classes as Unity would, passing JSON strings into BridgeCoreServiceImpl
 * and BridgeAchievementServiceImpl and reading the JSON strings handed back. The tests cover
 * option parsing into TapAchievementInternal, the shape of unlock, increment and failure results,
 * init input that must start nothing, and language and platform settings reaching the toast text
 * and the page's User-Agent. Results collect in the companion's unityResults, which every test in
 * the process shares.
 */
package com.taptap.sdk.core.unity

import com.taptap.sdk.GameTest
import com.taptap.sdk.achievement.R
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.achievement.unity.internal.BridgeAchievementServiceImpl
import com.taptap.sdk.achievement.web.AchievementWebView
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import java.util.Collections
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** Unity's part: it creates the bridge classes and calls them with the strings it would send. */
class BridgeTest : GameTest() {
    private val core = BridgeCoreServiceImpl()
    private val achievements = BridgeAchievementServiceImpl()

    /**
     * The options array carries module options such as enableToast; the callback only appends to
     * unityResults, so whichever registration gets wired keeps feeding the same shared list.
     */
    private fun unityInit(coreOption: String, vararg otherOptions: String) {
        core.init(activity, coreOption, arrayOf(*otherOptions))
        achievements.registerCallback { unityResults += it }
    }

    @Test
    fun unityInitThenAchievementCallsReachItsCallbackAsJson() {
        unityInit("""{"clientId":"unity-client","clientToken":"unity-token","region":0}""", """{"enableToast":false}""")
        assertEquals("unity-client", TapAchievementInternal.clientId)
        assertFalse(TapAchievementInternal.isToastEnable)
        achievements.setToastEnable(true)
        assertTrue(TapAchievementInternal.isToastEnable)
        unityResults.clear()
        val late = mutableListOf<String>()
        achievements.registerCallback { late += it }

        // Results arrive asynchronously, so below they are told apart by code 70001 for unlock,
        // 70002 for increment and state failure for the unknown id, never by order.
        achievements.unlock("first_blood")
        achievements.increment("collector", 2)
        achievements.unlock("no_such")
        idle()
        val results = unityResults.map { JSONObject(it) }
        val unlocked = results.single { it.optInt("code") == 70001 }
        val incremented = results.single { it.optInt("code") == 70002 }
        val failed = results.single { it.getString("state") == "failure" }
        assertEquals("success", unlocked.getString("state"))
        assertEquals(70001, unlocked.getInt("code"))
        val result = JSONObject(unlocked.getString("result"))
        assertEquals("first_blood", result.getString("achievementId"))
        assertEquals("First Blood", result.getString("achievementName"))
        assertEquals("NORMAL", result.getString("achievementType"))
        assertEquals(1, result.getInt("currentSteps"))
        assertEquals(2, JSONObject(incremented.getString("result")).getInt("currentSteps"))
        // The failure is compared as a whole string, which fixes its four keys, their order and
        // that it carries no result field.
        assertEquals(
            """{"state":"failure","achievementId":"no_such","errorCode":80020,"errorMsg":"not_found"}""",
            failed.toString()
        )
        // The later registration received nothing.
        assertTrue(late.isEmpty())

        achievements.showAchievements()
        idle()
        assertTrue(activity.fragmentManager.findFragmentByTag("achv_page")!!.isAdded)
    }

    @Test
    fun malformedCoreOptionStartsNothing() {
        // sdkOptions is process-wide and set by earlier inits, so it is cleared first for
        // checkInitialize to show whether any of the three calls below started the SDK.
        TapSdkChecker.sdkOptions = null
        core.init(activity, """{"clientId": """, null)
        core.init(activity, " ", null)
        // After malformed and blank JSON, a valid option arrives while the activity is finishing,
        // and the test expects that to start nothing either.
        activity.finish()
        core.init(activity, """{"clientId":"unity-client","clientToken":"unity-token"}""", null)
        assertFalse(TapSdkChecker.checkInitialize())
        unityResults.clear()
        achievements.unlock("first_blood")
        idle()
        assertTrue(unityResults.isEmpty() && callback.successes.isEmpty())
    }

    @Test
    fun languageAndPlatformReachTheToastAndThePage() {
        unityInit("""{"clientId":"unity-client","clientToken":"unity-token"}""")
        core.setPlatformAndVersion("Unity", "2022.3.1")
        core.setSDKArtifact("Unity")
        // Language number 1 gives Chinese toast tips; the finally block sets 0 back so a failing
        // assertion doesn't leave later tests in Chinese.
        core.updateLanguage(1)
        try {
            TapTapAchievement.unlock("first_blood")
            idle(1)
            assertEquals("成就已解锁", toastText(R.id.achv_toast_achievement_tips))
        } finally {
            core.updateLanguage(0)
        }

        TapTapAchievement.showAchievements()
        idle()
        val page = activity.fragmentManager.findFragmentByTag("achv_page")!!
        val webView = page.view!!.findViewById<AchievementWebView>(R.id.achv_web_webview)
        val reply = askPage(webView, """{"handlerName":"getCommonParams","callbackId":"1"}""")
        val userAgent = JSONObject(reply.getString("responseData")).getString("User-Agent")
        // The User-Agent is the failure message, so a miss shows what was actually sent.
        assertTrue(userAgent, "Unity/2022.3.1" in userAgent && "SDKArtifact/Unity" in userAgent)
    }

    companion object {
        /** Only the first callback that Unity registers in the process is wired. */
        val unityResults: MutableList<String> = Collections.synchronizedList(mutableListOf())
    }
}
