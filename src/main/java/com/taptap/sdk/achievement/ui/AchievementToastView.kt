/*
 * A toast view that slides down from above its slot to announce an unlocked achievement, then
 * reports back when it is done. showNext marks the view as showing and fades it in over 300 ms. It
 * then sets the name, slides the view from its hidden offset to 0 over 200 ms and starts a 2 s
 * countdown. When the countdown ends, the view clears the flag, returns to the hidden offset and
 * calls the callback so the owner can show the next item or dismiss. dismiss fades it out and
 * resets the offset. Tapping the content opens the achievements screen.
 */
package com.taptap.sdk.achievement.ui

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Color
import android.os.CountDownTimer
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.taptap.sdk.achievement.R
import com.taptap.sdk.achievement.bean.AchievementInfo
import com.taptap.sdk.achievement.internal.TapAchievementInternal
import com.taptap.sdk.achievement.internal.logInfo
import com.taptap.sdk.kit.internal.extensions.toPx
import com.taptap.sdk.kit.internal.utils.localize.TapLocalizeUtil

class AchievementToastView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

    private lateinit var achievementName: TextView
    private lateinit var achievementTips: TextView
    private lateinit var achievementIcon: ImageView
    /**
     * Hidden offset in pixels, kept as an Int for ofInt; it is both the slide-in start and the
     * reset position after each toast and dismiss.
     */
    private var originTranslationY = (-84f).toPx()

    private var toastCallback: ToastCallback ? = null

    /**
     * True from showNext until the countdown finishes; the manager queues new items while this is
     * set.
     */
    var isShowing: Boolean = false

    init {
        View.inflate(context, R.layout.layout_achievement_toast, this)
        setBackgroundColor(Color.TRANSPARENT)
        achievementName = findViewById(R.id.achv_toast_achievement_name)
        achievementTips = findViewById(R.id.achv_toast_achievement_tips)
        achievementIcon = findViewById(R.id.achv_toast_icon)
        achievementTips.text =
            TapLocalizeUtil.getLocalizedString(R.string.achievement_tips_text)
        // Starts off-slot, so the first toast slides in from the same offset as later ones.
        translationY = originTranslationY.toFloat()

        findViewById<View>(R.id.achv_toast_content)?.setOnClickListener {
            TapAchievementInternal.showAchievements()
        }
    }

    fun setToastCallback(callback: ToastCallback?){
        toastCallback = callback
    }

    fun showNext(achievementInfo: AchievementInfo) {
        // Set before any animation begins, so a showToast arriving during the fade-in is queued
        // instead of restarting.
        isShowing = true
        // The fade-in reuses the 300 ms dismiss duration, and the name and slide only change once
        // the fade ends.
        ValueAnimator.ofFloat(0f, 1f).setDuration(DURATION_DISMISS)
            .apply {
                addUpdateListener {
                    val alpha = it.animatedValue as Float
                    this@AchievementToastView.alpha = alpha
                }
                addListener(object : AnimatorListenerAdapter() {
                    override fun onAnimationEnd(animation: Animator) {
                        startItemAnim(achievementInfo)
                    }
                })
            }.start()
    }

    fun dismiss() {
        // Animates 100 down to 0, and dividing by 100 gives alpha 1.0 to 0.0; for example, 50
        // gives 0.5.
        ValueAnimator.ofInt(100, 0).setDuration(DURATION_DISMISS).apply {
            addUpdateListener {
                val alpha = it.animatedValue as Int
                this@AchievementToastView.alpha = alpha / 100f
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    // Resets after the fade so a later showNext slides in from the hidden offset
                    // again.
                    translationY = originTranslationY.toFloat()
                }
            })
        }.start()
    }

    private fun startItemAnim(achievementInfo: AchievementInfo) {
        achievementName.text = achievementInfo.name
        // Moves from the offset to 0 over 200 ms; the countdown starts only once the view has
        // fully arrived.
        ValueAnimator.ofInt(originTranslationY, 0).setDuration(DURATION_CIRCLE_IN).apply {
            addUpdateListener {
                val translation = it.animatedValue as Int
                this@AchievementToastView.translationY = translation.toFloat()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    countDown()
                }
            })
        }.start()

    }

    private fun countDown(){
        // The interval equals the total length, so onTick logs about once and onFinish runs after
        // 2 s.
        object : CountDownTimer(DURATION_INTERVAL_IN_QUEUE, DURATION_INTERVAL_IN_QUEUE){
            override fun onTick(millisUntilFinished: Long) {
                logInfo("countDown onTick: current=$millisUntilFinished")
            }

            override fun onFinish() {
                logInfo("countDown onFinish")
                // The flag and position are reset before the callback, so onAnimEnd can call
                // showNext straight away and slide in from the hidden offset.
                isShowing = false
                translationY = originTranslationY.toFloat()
                toastCallback?.onAnimEnd()
            }
        }.start()
    }

    companion object{
        private const val DURATION_CIRCLE_IN = 200L
        private const val DURATION_CIRCLE_OUT = 300L

        private const val DURATION_DISMISS = 300L

        /**
         * How long each toast stays fully in place before the callback.
         */
        private const val DURATION_INTERVAL_IN_QUEUE = 2000L
    }
}
