// Stand-in for the base module's TapActivityLifecycleTracker: the resumed activity.
package com.taptap.sdk.base.utils.lifecycle

import android.app.Activity
import android.app.Application
import android.os.Bundle
import java.lang.ref.WeakReference

object TapActivityLifecycleTracker : Application.ActivityLifecycleCallbacks {
    @Volatile
    private var topActivity: WeakReference<Activity>? = null

    /** Tracks the application's activities; current, when given, is the top one until another resumes. */
    fun register(application: Application, current: Activity?) {
        application.unregisterActivityLifecycleCallbacks(this)
        application.registerActivityLifecycleCallbacks(this)
        current?.let { topActivity = WeakReference(it) }
    }

    /** The resumed activity while it is alive. */
    fun getTopActivity(): Activity? = topActivity?.get()?.takeUnless { it.isFinishing || it.isDestroyed }

    override fun onActivityResumed(activity: Activity) {
        topActivity = WeakReference(activity)
    }

    override fun onActivityDestroyed(activity: Activity) {
        if (topActivity?.get() === activity) topActivity = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit

    override fun onActivityStarted(activity: Activity) = Unit

    override fun onActivityPaused(activity: Activity) = Unit

    override fun onActivityStopped(activity: Activity) = Unit

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
}
