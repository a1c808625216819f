/*
 * Acts as the game. onCreate starts the SDK with toasts turned on through the achievement options
 * JSON, signs in a player and registers a callback that prints every success and failure. onResume
 * then performs the action carried by the intent extra. Because onCreate runs before onResume, the
 * action always comes after init and sign-in.
 */
package com.taptap.sdk.example

import android.app.Activity
import android.os.Bundle
import com.taptap.sdk.achievement.TapAchievementCallback
import com.taptap.sdk.achievement.TapTapAchievement
import com.taptap.sdk.achievement.TapTapAchievementResult
import com.taptap.sdk.achievement.options.TapTapAchievementOptions
import com.taptap.sdk.core.TapTapSdk
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.login.LoginStandIn

/**
 * The game's part: starts the SDK, signs a player in, listens for results and performs the actions
 * that it is given: unlock ID, increment ID STEPS, show.
 */
class GameActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TapTapSdk.init(
            this,
            TapTapSdkOptions(clientId = "example-client", clientToken = "example-token"),
            arrayOf(TapTapAchievementOptions(enableToast = true).toString())
        )
        LoginStandIn.signIn("example-player")
        TapTapAchievement.registerCallback(object : TapAchievementCallback {
            override fun onAchievementSuccess(code: Int, result: TapTapAchievementResult?) {
                println("success $code $result")
            }

            override fun onAchievementFailure(achievementId: String, errorCode: Int, errorMessage: String) {
                println("failure $errorCode $achievementId: $errorMessage")
            }
        })
    }

    override fun onResume() {
        super.onResume()
        val action = intent.getStringArrayExtra(EXTRA_ACTION)?.toList() ?: emptyList()
        // The first word picks the action. unlock reads one more word and increment reads two, so
        // missing words or a non-numeric step count throw. Any other word, or no action at all,
        // prints the usage.
        when (action.firstOrNull()) {
            "unlock" -> TapTapAchievement.unlock(action[1])
            "increment" -> TapTapAchievement.increment(action[1], action[2].toInt())
            "show" -> TapTapAchievement.showAchievements()
            else -> println("actions: unlock ID | increment ID STEPS | show")
        }
    }

    companion object {
        const val EXTRA_ACTION = "action"
    }
}
