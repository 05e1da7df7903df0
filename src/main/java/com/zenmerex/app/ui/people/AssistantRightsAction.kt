/*
 * When run, this callback stores its assistant in the shared mutable state, so anything reading
 * that state sees this assistant chosen.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.assistants.Assistants

private class AssistantRightsAction(
    private val assistant: Assistants.Assistant,
    private val assistantRights: MutableState<Assistants.Assistant?>,
) : () -> Unit {
    override fun invoke() {
        assistantRights.value = assistant
    }
}
