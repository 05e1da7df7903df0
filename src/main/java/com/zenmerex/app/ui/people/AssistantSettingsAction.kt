/*
 * Implements a no-argument callback that writes a captured assistant into shared Compose state.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants

private class AssistantSettingsAction(
    private val assistant: Assistants.Assistant?,
    private val assistantSettings: MutableState<Assistants.Assistant?>,
) : () -> Unit {
    override fun invoke() {
        // A null assistant is written as-is, since both the field and the state are nullable.
        assistantSettings.value = assistant
    }
}
