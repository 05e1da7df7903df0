/*
 * Binds eleven settings-screen states into one function of a SettingsIndex target, so a caller
 * holding only the target can still run open.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.settings.SettingsIndex
import com.zenmerex.app.core.term.TerminalLaunch

/** Open a settings index target. */
class OpenSettingsTargetAction(
    private val query: MutableState<String>,
    private val searching: MutableState<Boolean>,
    private val nodeOf: MutableState<String?>,
    private val subOf: MutableState<String?>,
    private val terminal: MutableState<TerminalLaunch?>,
    private val appearance: MutableState<AppearanceSub?>,
    private val appearanceTrail: MutableState<String>,
    private val page: MutableState<Page>,
    private val extra: MutableState<Int?>,
    private val assistant: MutableState<String?>,
    private val assistantPage: MutableState<String?>,
) : (SettingsIndex.Target) -> Unit {
    override fun invoke(target: SettingsIndex.Target) {
        // The states pass to open by position with the target last, so reordering them could swap
        // same-typed states such as nodeOf and subOf.
        open(query, searching, nodeOf, subOf, terminal, appearance, appearanceTrail, page, extra,
            assistant, assistantPage, target)
    }
}
