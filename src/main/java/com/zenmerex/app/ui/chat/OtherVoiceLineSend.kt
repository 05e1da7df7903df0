package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

/**
 * Pede a fala ao outro e, se veio, mostra por escrito e encerra o envio.
 * Se não veio nada, a tela fica como estava.
 */
suspend fun sendOtherVoiceLine(
    onMine: suspend () -> String?,
    why: MutableState<String>,
    sending: MutableState<Boolean>,
) {
    val s = onMine()
    // A null reply changes nothing, so sending stays true and why keeps its text.
    if (s != null) {
        why.value = s
        sending.value = false
    }
}
