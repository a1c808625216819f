/*
 * Runs the example game once under Robolectric and prints what it shows. The words of the system
 * property example.args reach GameActivity as a string-array extra. The main looper is then run
 * one simulated second at a time for ten rounds, and each new toast text is printed. Afterwards it
 * reports any activity the game started and, when a fragment tagged achv_page exists, the URL its
 * web view last loaded.
 */
package com.taptap.sdk.example

import android.content.Intent
import android.os.Looper
import android.webkit.WebView
import android.widget.TextView
import com.taptap.sdk.achievement.R
import com.taptap.sdk.achievement.ui.AchievementToastView
import com.taptap.sdk.server.StubServer
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

/**
 * Hosts GameActivity under Robolectric, with the server stand-in on a free port of this machine,
 * and prints what the game shows. The action comes from the system property example.args.
 */
@RunWith(RobolectricTestRunner::class)
class ExampleHost {

    @Test
    fun run() {
        println("server stand-in at ${StubServer.baseUrl}")
        // Splitting on single spaces leaves blank pieces, which the filter drops, so "increment
        // collector  3" gives [increment, collector, 3]. An unset property gives an empty list,
        // which GameActivity answers with its usage line.
        val action = System.getProperty("example.args", "").split(" ").filter { it.isNotBlank() }
        val intent = Intent().putExtra(GameActivity.EXTRA_ACTION, action.toTypedArray())
        val activity = Robolectric.buildActivity(GameActivity::class.java, intent).setup().get()

        var lastToast: String? = null
        repeat(10) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
            val toast = Shadow.extract<ShadowWindowManagerImpl>(activity.windowManager).views
                .filterIsInstance<AchievementToastView>().firstOrNull()
                ?.let { view ->
                    listOf(R.id.achv_toast_achievement_name, R.id.achv_toast_achievement_tips)
                        .joinToString(" - ") { view.findViewById<TextView>(it).text }
                }
            // Prints only when the text changes, so a toast that stays up over several rounds is
            // printed once.
            if (toast != null && toast != lastToast) println("toast: $toast")
            lastToast = toast
        }
        shadowOf(activity.application).nextStartedActivity?.let { println("started: $it") }
        activity.fragmentManager.findFragmentByTag("achv_page")?.let { page ->
            val webView = page.view!!.findViewById<WebView>(R.id.achv_web_webview)
            println("dialog: achievements page, loaded ${shadowOf(webView).lastLoadedUrl}")
        }
    }
}
