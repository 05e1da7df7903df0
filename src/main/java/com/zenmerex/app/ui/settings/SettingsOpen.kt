package com.zenmerex.app.ui.settings

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.settings.SettingsIndex
import com.zenmerex.app.core.term.TerminalLaunch

/**
 * Opens a search [target]: an app page (with an appearance section or a secondary panel as its
 * sub) or an assistant's page. The search closes and any machine, terminal or extra page is left.
 */
internal fun open(
    query: MutableState<String>,
    searching: MutableState<Boolean>,
    nodeOf: MutableState<String?>,
    subOf: MutableState<String?>,
    terminal: MutableState<TerminalLaunch?>,
    appearance: MutableState<AppearanceSub?>,
    appearanceTrail: MutableState<String>,
    page: MutableState<Page>,
    extra: MutableState<Int?>,
    assistant: MutableState<String?>,
    assistantPage: MutableState<String?>,
    target: SettingsIndex.Target,
) {
    query.value = ""
    searching.value = false
    nodeOf.value = null
    terminal.value = null
    extra.value = null
    appearanceTrail.value = ""
    when (target) {
        is SettingsIndex.Target.App -> {
            val to = Page.entries.firstOrNull { it.name == target.page } ?: return
            page.value = to
            val section = AppearanceSub.entries.firstOrNull { it.name == target.sub }
            appearance.value = if (to == Page.Appearance) section else null
            subOf.value = if (to == Page.Appearance) null else target.sub
        }
        is SettingsIndex.Target.Assistant -> {
            appearance.value = null
            subOf.value = null
            assistant.value = target.session
            assistantPage.value = target.page
        }
    }
}
