package com.zenmerex.app.ui.people

import com.zenmerex.app.ui.chat.Dictator
import kotlinx.coroutines.flow.FlowCollector

// Drops the pending send-after once the text no longer matches what was dictated.
private class DictationCollector(
    private val dictated: Array<String?>,
    private val dictator: Dictator,
) : FlowCollector<String> {
    override suspend fun emit(value: String) {
        // A null dictation never equals the text, so any emission then drops the send-after.
        if (value != dictated[0]) dictator.dropSendAfter()
    }
}
