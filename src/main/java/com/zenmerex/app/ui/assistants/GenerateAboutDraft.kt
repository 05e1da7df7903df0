package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.AssistantEngine
import com.zenmerex.app.core.assistants.PersonaDraft
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient

/**
 * "Generate": asks the chosen engine's provider for an about text from the trimmed name and
 * [from]'s source, then puts the result, or the error, into the about field.
 */
internal suspend fun generateAboutDraft(
    engine: AssistantEngine.Choice?,
    client: HappierClient,
    mid: String,
    from: PersonaDraft.Field,
    agent: String,
    nameState: MutableState<String>,
    aboutArgument: MutableState<PersonaDraft.Field>,
) {
    // With no engine, a null provider is passed and generate still runs.
    val imbue = engine?.provider
    // Both outcomes build on from, not on the field's current value, so edits made while waiting
    // are replaced.
    runCatching { PersonaDraft.generate(client, mid, nameState.value.trim(), from.source, agent, imbue) }
        .onSuccess { aboutArgument.value = from.generated(it) }
        .onFailure { aboutArgument.value = from.failed(ErrorText.of(it, "не получилось")) }
}
