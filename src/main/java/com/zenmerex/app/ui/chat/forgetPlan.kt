package com.zenmerex.app.ui.chat

import androidx.compose.runtime.State

import com.zenmerex.app.core.memory.ForgetMemory
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

/** Build the forget plan for the asked request in the current session. */
suspend fun forgetPlan(
    ask: ChatForget.Ask,
    info: SessionInfo?,
    sessionIdState: State<String?>,
    client: HappierClient,
): ForgetMemory.Plan = forgetLists(info, sessionIdState, client, ask)
