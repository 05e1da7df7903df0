package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.MutableState

import com.zenmerex.app.core.assistants.AssistantAvatars

import kotlinx.coroutines.flow.FlowCollector

/**
 * Watches the scroll position and clears the jumped-to section once the list
 * moves away from where the last jump landed.
 */
internal class AvatarSheetJumpCollector(
    private val jumping: MutableState<Boolean>,
    /** Where the last jump actually arrived. See [animateAvatarSheetScroll]. */
    private val landed: MutableState<Int>,
    private val jumped: MutableState<AssistantAvatars.Section?>
) : FlowCollector<Int> {
    /**
     * Only moves made outside a jump clear the section. Frames during a jump, and the landing
     * offset itself, are skipped.
     */
    override suspend fun emit(value: Int) {
        // Positions passed during a jump are ignored.
        if (jumping.value) return
        // Still resting where the jump stopped.
        if (value == landed.value) return
        // Any other offset, even one pixel off the landing, counts as leaving.
        jumped.value = null
    }
}
