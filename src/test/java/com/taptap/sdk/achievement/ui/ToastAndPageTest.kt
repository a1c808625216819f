/*
 * Robolectric tests of the achievement UI: the queue of unlock toasts, the choice between the
 * store client's deep link and the in-app web page, the page's bridge reply and close button, and
 * the Android toast used when no activity is left. Each test acts through TapTapAchievement and
 * checks only the screen, started intents or page replies.
 */
package com.taptap.sdk.achievement.ui

import android.app.DialogFragment
import android.content.Intent
import android.content.pm.PackageInfo
import android.view.View
import android.webkit.WebSettings
import com.taptap.sdk.GameTest
import com.taptap.sdk.achievement.R
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.web.AchievementWebView
import com.taptap.sdk.server.StubServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

class ToastAndPageTest : GameTest() {

    private fun page() = activity.fragmentManager.findFragmentByTag("achv_page") as DialogFragment?

    @Test
    fun toastShowsNameAndTipsQueuesTheNextAndOpensThePage() {
        TapTapAchievement.unlock("first_blood")
        TapTapAchievement.unlock("collector")
        // The two unlocks give toasts one after another, not together: after idle(1) only the
        // first shows, and each later one replaces it after a further idle(3).
        idle(1)
        assertEquals("First Blood", toastText())
        assertEquals("Achievement unlocked", toastText(R.id.achv_toast_achievement_tips))
        idle(3)
        assertEquals("Collector", toastText())
        idle(3)
        // Only two ids are unlocked, yet a third toast, Completionist, is expected, so unlock
        // replies can bring more achievements than were asked for.
        assertEquals("Completionist", toastText())

        toastView()!!.findViewById<View>(R.id.achv_toast_content).performClick()
        idle()
        assertTrue(page()!!.isAdded)

        idle(5)
        assertNull(toastView())
    }

    @Test
    fun showWithTheStoreClientStartsItsDeepLink() {
        // isTapInstalled asks the package manager for com.taptap, so installing that package makes
        // showAchievements open the client instead of the page.
        shadowOf(activity.packageManager).installPackage(PackageInfo().apply { packageName = "com.taptap" })
        TapTapAchievement.showAchievements()
        val intent = shadowOf(activity.application).nextStartedActivity
        assertEquals("taptap://achievements?client_id=$CLIENT_ID", intent.dataString)
        assertEquals("com.taptap", intent.`package`)
        assertTrue(intent.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        assertNull(page())
    }

    @Test
    fun showWithoutTheClientOpensThePageThatGetsCommonParams() {
        TapTapAchievement.showAchievements()
        idle()
        val webView = page()!!.view!!.findViewById<AchievementWebView>(R.id.achv_web_webview)
        assertEquals(
            "${StubServer.baseUrl}/achievement/page?client_id=$CLIENT_ID&layoutOrientation=portrait",
            shadowOf(webView).lastLoadedUrl
        )
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)

        // The reply echoes callbackId as responseId and carries responseData as a JSON string
        // whose accessToken is itself a JSON string, hence the nested parsing.
        val reply = askPage(webView, """{"handlerName":"getCommonParams","callbackId":"7","data":{}}""")
        assertEquals("7", reply.getString("responseId"))
        val params = JSONObject(reply.getString("responseData"))
        assertEquals(CLIENT_ID, params.getString("clientId"))
        assertEquals("test-token", params.getString("clientToken"))
        assertTrue(JSONObject(params.getString("accessToken")).has("kid"))

        page()!!.view!!.findViewById<View>(R.id.achv_web_close).performClick()
        idle()
        assertNull(page())
    }

    @Test
    fun showWithoutTopActivityShowsTheAndroidToast() {
        // Finishing the only activity leaves no top activity, so showAchievements falls back to an
        // Android toast with the not-installed message.
        activity.finish()
        TapTapAchievement.showAchievements()
        assertEquals("未安装TapTap客户端", ShadowToast.getTextOfLatestToast())
    }
}
