package com.zenmerex.app.ui.assistants

import android.content.Context
import com.zenmerex.app.ZenmeRexApp
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.ui.chat.ChatRegistry
import com.zenmerex.app.ui.chat.LiveTalks
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch

/**
 * The assistant's presence over other apps: started once with the app, it follows the client, the
 * app's screen, the lock and the live talks, and hands each state to the app's overlay.
 */
object AssistantOverlay {
    /** The chats' registry, once the app has made one; the talk's starts and service reach it here. */
    val registry = MutableStateFlow<ChatRegistry?>(null)

    /** Whether the person put the overlay away. */
    val putAway = MutableStateFlow(false)

    /** The overlay the app's state is drawn in, made on first use. */
    internal var overlay: PresenceOverlay? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var job: Job? = null

    /** Starts following; a second call leaves the running one in place. */
    fun start(context: Context) {
        if (job?.isActive == true) return
        val app = context.applicationContext as ZenmeRexApp
        val lock = AppLock.current?.locked ?: flowOf(false)
        job = scope.launch {
            runCatching { collectOverlayState(app.container, lock, app) }
                .onFailure { AppLog.w("Overlay", "the overlay's state", it) }
        }
    }
}

/** The app's overlay over other apps (one a process), which collectOverlayState feeds. */
internal val ZenmeRexApp.overlay: PresenceOverlay
    get() = AssistantOverlay.overlay ?: PresenceOverlay(this) { AssistantOverlay.putAway.value = true }.also { AssistantOverlay.overlay = it }
