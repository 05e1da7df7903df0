/*
 * Tracks how many activities accepted by the counts filter are currently resumed, so other code
 * can ask whether any of them is showing. The install helper registers the tracker with the
 * Application and points ForegroundChat.readability at its any flag. Each counted resume or pause
 * updates an atomic counter before calling ForegroundChat.visibilityChanged, so the flag is
 * already current when that hook runs.
 */
package com.zenmerex.app.notify

import android.app.Application
import android.os.Bundle
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.max

class ResumedActivities(
    private val counts: (android.app.Activity) -> Boolean,
) : Application.ActivityLifecycleCallbacks {
    private val resumed = AtomicInteger()
    val any: Boolean get() = resumed.get() > 0

    override fun onActivityResumed(activity: android.app.Activity) {
        if (!counts(activity)) return
        resumed.incrementAndGet()
        ForegroundChat.visibilityChanged()
    }

    override fun onActivityPaused(activity: android.app.Activity) {
        if (!counts(activity)) return
        // Clamped at zero so that a pause whose matching resume was never seen cannot push the
        // count below zero.
        resumed.updateAndGet { max(0, it - 1) }
        ForegroundChat.visibilityChanged()
    }

    override fun onActivityCreated(activity: android.app.Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: android.app.Activity) = Unit
    override fun onActivityStopped(activity: android.app.Activity) = Unit
    override fun onActivitySaveInstanceState(activity: android.app.Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: android.app.Activity) = Unit

    companion object {
        fun install(app: Application, counts: (android.app.Activity) -> Boolean): ResumedActivities =
            ResumedActivities(counts).also { tracked ->
                app.registerActivityLifecycleCallbacks(tracked)
                ForegroundChat.readability = { tracked.any }
            }
    }
}
