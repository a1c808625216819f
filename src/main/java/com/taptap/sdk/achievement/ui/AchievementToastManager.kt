/*
 * Shows achievement toasts one at a time in a window attached to the current top activity,
 * queueing any that arrive while one is on screen. showToast creates the single toast view when
 * none is held and adds it to the window manager if it is not attached. It then either starts the
 * toast or appends the info to the queue. When each toast finishes, the view calls back onAnimEnd.
 * That either plays the next queued item or fades the view out, detaches it and drops the
 * reference. The queue and the weak view reference are the state shared between these paths.
 */
package com.taptap.sdk.achievement.ui

import android.graphics.PixelFormat
import android.view.Gravity
import android.view.ViewGroup
import android.view.WindowManager
import com.taptap.sdk.achievement.bean.AchievementInfo
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.base.utils.lifecycle.TapActivityLifecycleTracker
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.visible
import java.lang.ref.WeakReference
import java.util.LinkedList

object AchievementToastManager : ToastCallback {

    /**
     * FIFO, since add appends to the tail and pop removes from the head, so toasts play in arrival
     * order.
     */
    private val toastQueue: LinkedList<AchievementInfo> by lazy { LinkedList() }

    /**
     * Weak, so this field alone does not keep the view or its activity context alive.
     */
    private var toastView: WeakReference<AchievementToastView>? = null

    fun showToast(achievementInfo: AchievementInfo?) {
        if (!TapAchievementInternal.isToastEnable) return
        if (achievementInfo == null) return
        val activity = TapActivityLifecycleTracker.getTopActivity() ?: return
        // A new view, bound to the current top activity, is made only when none is held or the old
        // one was collected.
        if (toastView?.get() == null) {
            toastView = WeakReference(AchievementToastView(activity).apply {
                setToastCallback(this@AchievementToastManager)
            })
        }
        val windowManager = activity.windowManager
        toastView?.get()?.let {
            val layoutParams =
                WindowManager.LayoutParams().apply {
                    width = WindowManager.LayoutParams.MATCH_PARENT
                    height = WindowManager.LayoutParams.WRAP_CONTENT
                    format = PixelFormat.TRANSPARENT
                    dimAmount = 0.0f
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.TOP
                    flags = WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL or
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE or
                            WindowManager.LayoutParams.FLAG_DIM_BEHIND or
                            WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                }
            // An attached view already has a parent, and adding the same view to the window
            // manager again would throw.
            if (it.parent == null) {
                windowManager.addView(it, layoutParams)
            }
            // While a toast is running, new items wait in the queue and are played later from
            // onAnimEnd.
            if (!it.isShowing) {
                it.visible()
                it.showNext(achievementInfo)
            } else {
                toastQueue.add(achievementInfo)
            }
        }
    }

    override fun onAnimEnd() {
        if (toastQueue.size > 0) {
            toastView?.get()?.showNext(toastQueue.pop())
        } else {
            toastView?.get()?.let {
                it.dismiss()
                it.gone()
                (it.parent as? ViewGroup)?.removeView(it)
                TapActivityLifecycleTracker.getTopActivity()?.windowManager?.removeView(it)
            }
            // Clearing the reference makes the next showToast build and attach a fresh view.
            toastView = null
        }
    }
}
