package com.zenmerex.app.notify

import android.app.NotificationManager
import android.content.Context
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.RingtoneManager
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import com.zenmerex.app.core.AppLog

/**
 * Makes an in-app push audible: plays the default notification sound and/or a brief buzz as
 * [InAppSignal.decide] allows for the ringer mode, Do-Not-Disturb and the user's prefs, throttled
 * so a burst of messages doesn't machine-gun the channel.
 */
object InAppSound {
    /** Min gap between successive in-app sounds — a burst plays once, not N times. */
    private const val TOGETHER_MS = 1500L

    @Volatile private var last = 0L

    fun play(context: Context, prefs: InAppNotify) {
        val am = context.getSystemService(AudioManager::class.java)
        // A missing AudioManager falls through to Normal, so only the user's prefs decide.
        val mode = when (am?.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> InAppSignal.Mode.Silent
            AudioManager.RINGER_MODE_VIBRATE -> InAppSignal.Mode.Vibrate
            else -> InAppSignal.Mode.Normal
        }
        // DND counts as on only for a known filter other than ALL; null and 0 (unknown) leave it
        // off.
        val dnd = context.getSystemService(NotificationManager::class.java)
            ?.currentInterruptionFilter.let { it != null && it != NotificationManager.INTERRUPTION_FILTER_ALL && it != 0 }
        val (playSound, vibrate) = InAppSignal.decide(mode, dnd, prefs)
        // Returning before the throttle check means a suppressed call never starts a new quiet
        // window.
        if (!playSound && !vibrate) return
        val now = SystemClock.elapsedRealtime()
        // Example: last signal at 10,000 ms, so a call at 11,200 is dropped and one at 11,500
        // plays.
        if (now - last < TOGETHER_MS) return
        last = now
        // Each channel has its own runCatching, so a failed sound still lets the buzz run.
        if (playSound) runCatching {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
            RingtoneManager.getRingtone(context, uri)?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                play()
            }
        }.onFailure { AppLog.w("InAppSound", "sound failed: ${it.javaClass.simpleName}") }
        if (vibrate) runCatching {
            // VibratorManager exists from API 31 (S); older releases get the Vibrator service
            // directly.
            val v = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
                context.getSystemService(VibratorManager::class.java)?.defaultVibrator
            else @Suppress("DEPRECATION") context.getSystemService(Vibrator::class.java)
            v?.vibrate(VibrationEffect.createOneShot(120, VibrationEffect.DEFAULT_AMPLITUDE))
        }.onFailure { AppLog.w("InAppSound", "vibration failed: ${it.javaClass.simpleName}") }
    }
}
