package com.zenmerex.app.ui.video

import android.content.Context

/**
 * Общий контекст для видеосообщений.
 */
internal object AndroidVideo {
    /**
     * Volatile, so a context assigned on one thread is seen by readers on any other; null until
     * assigned.
     */
    @Volatile
    var context: Context? = null
}
