/*
 * A start task, naming no dependencies in its annotation, that begins a new TapDB session with the
 * init options.
 */
package com.taptap.sdk.db

import android.content.Context
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask

@Initialize
internal class DBInitializeTask : InitializeTask {
    override fun execute(context: Context, options: TapTapSdkOptions) {
        TapDB.getInstance().start(options)
    }
}
