/*
 * Starts the SDK. It keeps the application context, registers the activity lifecycle tracker,
 * folds the module options into the core options and runs each module's start task. Only then does
 * it publish the options through TapSdkChecker. Start tasks are looked up by class name and run
 * depth-first, each after the tasks its Initialize annotation names. One set of names already
 * visited is shared across the whole call.
 */
package com.taptap.sdk.core

import android.app.Activity
import android.app.Application
import android.content.Context
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.initializer.api.check.TapSdkChecker
import com.taptap.sdk.initializer.api.option.TapTapSdkOptions
import com.taptap.sdk.kit.internal.TapLogger
import com.taptap.sdk.kit.internal.TapTapKit
import com.taptap.sdk.startup.annotation.Initialize
import com.taptap.sdk.startup.task.InitializeTask
import org.json.JSONException
import org.json.JSONObject

object TapTapSdk {
    private const val TAG = "TapTapSdk"

    /**
     * The start tasks of the modules in this build. Each runs after the tasks that its
     * @Initialize(dependsOn) names; a named task whose class is not in the build is skipped.
     */
    private val MODULE_TASKS = listOf("com.taptap.sdk.achievement.internal.AchievementInitializeTask")

    /**
     * Starts the SDK. Each of otherOptions is one module's options as the JSON that
     * TapTapSdkBaseOptions.toString() gives.
     */
    @JvmStatic
    fun init(context: Context, sdkOptions: TapTapSdkOptions, otherOptions: Array<out String> = emptyArray()) {
        val application = context.applicationContext as Application
        TapTapKit.context = application
        TapActivityLifecycleTracker.register(application, context as? Activity)
        var options = sdkOptions
        otherOptions.forEach {
            try {
                val moduleOptions = JSONObject(it)
                // Only enableToast is read from module options, and the last string that sets it
                // wins. For example, {"enableToast":false} copies the options with toasts off, and
                // any other keys are ignored. A string that is not JSON is logged and skipped.
                if (moduleOptions.has("enableToast")) {
                    options = options.copy(enableToast = moduleOptions.getBoolean("enableToast"))
                }
            } catch (e: JSONException) {
                TapLogger.loge(TAG, "init: options are not JSON: $it", e)
            }
        }
        options.context = application
        val done = HashSet<String>()
        MODULE_TASKS.forEach { runTask(it, application, options, done) }
        // Set only after every start task has run.
        TapSdkChecker.sdkOptions = options
    }

    private fun runTask(name: String, context: Context, options: TapTapSdkOptions, done: MutableSet<String>) {
        // A name is marked before its dependencies run. This way a dependency shared by several
        // tasks, or a cycle, runs each task at most once per init call.
        if (!done.add(name)) return
        val taskClass = try {
            Class.forName(name)
        } catch (e: ClassNotFoundException) {
            TapLogger.logi(TAG, "init: $name is not in this build")
            return
        }
        taskClass.getAnnotation(Initialize::class.java)?.dependsOn?.forEach { runTask(it, context, options, done) }
        (taskClass.getDeclaredConstructor().newInstance() as InitializeTask).execute(context, options)
    }
}
