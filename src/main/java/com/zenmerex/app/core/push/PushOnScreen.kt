package com.zenmerex.app.core.push

import com.zenmerex.app.notify.InAppNotify
import com.zenmerex.app.notify.NotifyCategory

/**
 * How an arriving notification is presented on screen: whether it goes to the list, shows a banner
 * and plays a sound.
 */
data class PushOnScreen(
    val list: Boolean,
    val banner: Boolean,
    val sound: Boolean,
) {
    /** The trio as a 3-bit int (list=bit0, banner=bit1, sound=bit2). */
    val bits: Int
        get() = (if (list) 1 else 0) or (if (banner) 2 else 0) or (if (sound) 4 else 0)

    companion object {
        // NONE has bits 0, list-only has bits 1, and all three have bits 7.
        val NONE = PushOnScreen(false, false, false)

        /**
         * The on-screen arrival decision. A chat the user has open shows nothing. A chat with a
         * section other than Work follows the in-app switches (inApp.banner/inApp.sound). Otherwise
         * [foreground] decides: "off" shows nothing, "silent" only lists, anything else shows all.
         */
        fun of(section: NotifyCategory?, chatOpen: Boolean, foreground: String, inApp: InAppNotify): PushOnScreen = when {
            // An open chat is checked first, so it overrides both the section and the foreground
            // setting.
            chatOpen -> NONE
            section != null && section != NotifyCategory.Work ->
                PushOnScreen(list = true, banner = inApp.banner, sound = inApp.sound)
            // A null section falls through to here and follows the foreground rule, the same as
            // Work.
            foreground == "off" -> NONE
            foreground == "silent" -> PushOnScreen(list = true, banner = false, sound = false)
            else -> PushOnScreen(list = true, banner = true, sound = true)
        }
    }
}
