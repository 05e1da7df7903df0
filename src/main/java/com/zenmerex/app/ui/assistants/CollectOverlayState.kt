package com.zenmerex.app.ui.assistants

import com.zenmerex.app.AppContainer
import com.zenmerex.app.ZenmeRexApp
import com.zenmerex.app.MainActivity
import com.zenmerex.app.ui.chat.LiveTalks
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine

/** Собирает всё, что нужно оверлею, в [OverlayState] и кормит им [overlay]. */
internal suspend fun collectOverlayState(
    container: AppContainer,
    lock: Flow<Boolean>,
    app: ZenmeRexApp,
) {
    // Nothing renders until all seven flows have emitted once. appLocked and incomingName start as
    // placeholders that the chained combines overwrite. An incoming call is named after its
    // session's assistant; without a client it shows as "...".
    combine(
        container.client,
        MainActivity.shown,
        AssistantOverlay.putAway,
        LiveTalks.active,
        container.prefs.presenceLook,
    ) { client, shown, away, talks, presence ->
        OverlayState(
            client = client,
            appShown = shown,
            appLocked = false,
            putAway = away,
            activeTalks = talks,
            incomingName = null,
            presenceLook = presence,
        )
    }.combine(lock) { state, locked -> state.copy(appLocked = locked) }
        .combine(LiveTalks.incoming) { state, incoming ->
            state.copy(incomingName = incoming?.let { inc ->
                state.client?.let { LiveTalks.faceOf(it.sessions.value[inc.sessionId], it.accountSettings.value).first }
                    ?: "..."
            })
        }.collect { app.overlay.render(it) }
}
