/*
 * Base class for Robolectric tests that act as a game using the SDK. Before each test it points
 * TapHttp at StubServer, builds an activity and runs TapTapSdk.init while signed out. It then
 * waits for the init log, signs in a new random player and registers a RecordingCallback. After
 * each test it unregisters the callback and advances the clock. The helpers wait on background
 * work, switch the simulated network, read the toast from the window manager and talk to the
 * page's JavaScript bridge.
 */
package com.taptap.sdk

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Looper
import android.widget.TextView
import com.taptap.sdk.achievement.R
import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.achievement.ui.AchievementToastView
import com.taptap.sdk.achievement.web.AchievementWebView
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.model.RegionType
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.http.TapHttp
import com.taptap.sdk.login.LoginStandIn
import com.taptap.sdk.server.StubServer
import java.time.Duration
import java.util.Collections
import java.util.UUID
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowWindowManagerImpl

/** A game as it embeds the SDK: its activity, a signed-in player, TapTapSdk.init and a callback. */
@RunWith(RobolectricTestRunner::class)
abstract class GameTest {
    lateinit var activity: Activity
    lateinit var openId: String
    val callback = RecordingCallback()
    private var savedNetwork: NetworkInfo? = null

    @Before
    fun startGame() {
        System.setProperty(TapHttp.BASE_URL_PROPERTY, StubServer.baseUrl)
        activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // Signed out while init replays earlier records, so that none of this test's records
        // is sent by that replay as well.
        LoginStandIn.signOut()
        start()
        await { ShadowLog.getLogsForTag("TapOpenlog").any { "action=init" in it.msg } }
        // A new id for each test keeps this test's per-player records apart from those of earlier
        // tests.
        openId = "player-" + UUID.randomUUID()
        LoginStandIn.signIn(openId)
        TapTapAchievement.registerCallback(callback)
    }

    @After
    fun stopGame() {
        TapAchievementInternal.unregisterAchievementCallback(callback)
        // Let every toast finish, so that none is left for the next test.
        idle(30)
    }

    fun start(region: RegionType = RegionType.CN, vararg otherOptions: String) {
        TapTapSdk.init(activity, TapTapSdkOptions(CLIENT_ID, "test-token", region), otherOptions)
    }

    /** Waits, running the main thread, until the SDK's background work meets the condition. */
    fun await(condition: () -> Boolean) {
        // Up to 100 rounds of running due main-thread work and sleeping 50 ms, about five seconds
        // in all. If the condition still fails, the final assertion fails the test.
        repeat(100) {
            idle()
            if (condition()) return
            Thread.sleep(50)
        }
        assertTrue(condition())
    }

    /**
     * Runs the main-looper tasks due within the given span of simulated time; 0 runs only what is
     * due now.
     */
    fun idle(seconds: Long = 0) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    fun setOnline(online: Boolean) {
        val connectivity = RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Going offline saves the current network so that going online can restore it.
        // setOnline(true) with no earlier setOnline(false) sets no active network.
        if (!online) savedNetwork = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(if (online) savedNetwork else null)
    }

    /**
     * Toasts are views added to the activity's window manager, so the first AchievementToastView
     * there is the one showing; the result is null when no toast is showing.
     */
    fun toastView(): AchievementToastView? = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager)
        .views.filterIsInstance<AchievementToastView>().firstOrNull()

    fun toastText(id: Int = R.id.achv_toast_achievement_name): String? =
        toastView()?.findViewById<TextView>(id)?.text?.toString()

    /** Sends a message through the page's JS bridge; gives what the SDK sent back to the page. */
    fun askPage(webView: AchievementWebView, message: String): JSONObject {
        (shadowOf(webView).getJavascriptInterface("TapSDKApi") as AchievementWebView.JsBridge).send(message)
        // Runs the main-thread messages that handle the page message and evaluate the reply
        // script.
        idle()
        val script = shadowOf(webView).lastEvaluatedJavascript
        // The reply has the form window.onNativeMessage({...}). Cutting away the call leaves the
        // JSON message, whose responseId is the sent message's callbackId.
        return JSONObject(script.substringAfter("window.onNativeMessage(").removeSuffix(")"))
    }

    class RecordingCallback : TapAchievementCallback {
        /**
         * Synchronized because results may arrive on other threads. offMainThread stays true once
         * any success arrives off the main looper.
         */
        val successes: MutableList<Pair<Int, TapTapAchievementResult?>> = Collections.synchronizedList(mutableListOf())
        val failures: MutableList<Pair<String, Int>> = Collections.synchronizedList(mutableListOf())
        var offMainThread = false

        override fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?) {
            if (Looper.myLooper() != Looper.getMainLooper()) offMainThread = true
            successes += code to result
        }

        override fun onAchievementFailure(achievementId: String, errorCode: Int, errorMessage: String) {
            failures += achievementId to errorCode
        }
    }

    companion object {
        const val CLIENT_ID = "test-client"
    }
}
