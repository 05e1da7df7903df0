package com.zenmerex.app.notify

/**
 * Pure sound/vibration decision for in-app pushes, with no OS deps. [doNotDisturb]
 * (Do-Not-Disturb) silences BOTH.
 */
object InAppSignal {

    enum class Mode { Normal, Vibrate, Silent }

    /** (playSound, vibrate) for the device state + the user's per-channel prefs. */
    fun decide(mode: Mode, doNotDisturb: Boolean, prefs: InAppNotify): Pair<Boolean, Boolean> {
        if (doNotDisturb || mode == Mode.Silent) return false to false
        return when (mode) {
            // Vibrate ringer mode never plays sound, even when prefs.sound is on; vibration still
            // follows the user's pref.
            Mode.Vibrate -> false to prefs.vibrate
            else -> prefs.sound to prefs.vibrate
        }
    }
}
