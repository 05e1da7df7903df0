package com.zenmerex.app.ui.chat

import androidx.compose.runtime.MutableState

/** Fecha as configurações quando a conversa não está em andamento. */
fun setSettingsIfNotGoing(going: Boolean, settings: MutableState<Boolean>) {
    // While going is true, settings keeps its current value, open or closed.
    if (!going) settings.value = false
}
