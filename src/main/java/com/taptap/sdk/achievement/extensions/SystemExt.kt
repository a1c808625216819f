/*
 * Launches coroutines on the shared achievementScope, with background work on the IO dispatcher
 * and UI work on Main, optionally after a delay.
 */
package com.taptap.sdk.achievement.extensions

import com.taptap.sdk.achievement.internal.achievementScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

internal fun runAsync(block: suspend () -> Unit): Job {
  return achievementScope.launch(Dispatchers.IO) {
    block.invoke()
  }
}

internal fun runOnMain(block: suspend () -> Unit): Job {
  return runOnMainWithDelay(0, block)
}

/**
 * A zero or negative delay returns at once, so runOnMain's block starts as soon as Main schedules
 * it.
 */
internal fun runOnMainWithDelay(delayMillis: Long = 0, block: suspend () -> Unit): Job {
  return achievementScope.launch(Dispatchers.Main) {
    delay(delayMillis)
    block.invoke()
  }
}

/**
 * Suspends the caller until the block finishes on Main, whereas runOnMain returns a Job at once.
 */
internal suspend fun dispatchMain(block: suspend () -> Unit) {
  withContext(Dispatchers.Main) {
    block.invoke()
  }
}
