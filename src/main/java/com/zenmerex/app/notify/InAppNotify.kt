package com.zenmerex.app.notify

/**
 * Whether an in-app notification gets sound, vibration and/or a banner.
 */
data class InAppNotify(
    val sound: Boolean,
    val vibrate: Boolean,
    val banner: Boolean,
)
