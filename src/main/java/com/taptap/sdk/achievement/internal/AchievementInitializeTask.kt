/*
 * Runs at SDK start-up after the gid, database and login initialize tasks. It copies the region,
 * client id, client token and toast setting from the options into TapAchievementInternal and marks
 * it initialized. It then hands the upload of locally stored achievement data to runAsync and
 * records an init tracking event.
 */
package com.taptap.sdk.achievement.internal

import android.content.Context
import com.taptap.sdk.achievement.extensions.runAsync
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize(
    dependsOn = [
        "com.taptap.sdk.gid.GidInitializeTask",
        "com.taptap.sdk.db.DBInitializeTask",
        "com.taptap.sdk.login.internal.LoginInitializeTask",
    ]
)
internal class AchievementInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapAchievementInternal.isInitialized = true
        TapAchievementInternal.regionType = options.region
        TapAchievementInternal.clientId = options.clientId
        TapAchievementInternal.clientToken = options.clientToken
        // The upload goes through runAsync instead of being called directly on the start-up path.
        runAsync {
            TapAchievementInternal.tryUploadLocalData()
        }
        TapAchievementInternal.isToastEnable = options.enableToast

        AchievementTracker.trackInit()
    }
}
