/*
 * Bridges a flow into produceState: each emitted preview, including null, is written straight into
 * the scope's value, replacing the previous one.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.ProduceStateScope
import com.zenmerex.app.core.assistants.AssistantPreview
import kotlinx.coroutines.flow.FlowCollector

private class AssistantHeroPreviewCollector(
    private val scope: ProduceStateScope<AssistantPreview?>,
) : FlowCollector<AssistantPreview?> {
    override suspend fun emit(value: AssistantPreview?) {
        scope.value = value
    }
}
