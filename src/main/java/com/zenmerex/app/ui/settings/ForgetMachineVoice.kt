package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.voice.MachineVoices

/** Forget the machine's cloned voice and store the resulting status. */
internal suspend fun forgetMachineVoice(voice: MyVoiceState, client: HappierClient, id: String) {
    // Status changes only if forget returns; a throw leaves it as it was.
    voice.status = MachineVoices.forget(client, id)
}
