/*
 * Builds an assistant's profile screen. AssistantProfile packs the content into a lambda and hands
 * it to one of three hosts: a panel, a dialog or a sheet. AssistantProfileContent then stacks a
 * header, a horizontal row of actions and the body inside one vertically scrolling column.
 * Callbacks and data are passed down unchanged. Dismissal reaches onDismiss through the back press
 * when role is set, and through every fixed action except settings.
 */
package com.zenmerex.app.ui.assistants

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.unit.sp
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.common.windowClass
import kotlinx.coroutines.flow.MutableStateFlow

@Composable
fun AssistantProfile(
    name: String,
    pack: String,
    about: List<String>,
    role: String? = null,
    prompt: String? = null,
    info: List<Pair<String, String>> = emptyList(),
    id: String? = null,
    notify: NotifyPolicy.Chat? = null,
    archived: Boolean = false,
    canArchive: Boolean = true,
    canStop: Boolean = false,
    showPrompt: Boolean = false,
    onSettings: () -> Unit = {},
    onModel: () -> Unit = {},
    onNotify: () -> Unit = {},
    onFolder: () -> Unit = {},
    onRefresh: () -> Unit = {},
    onStop: () -> Unit = {},
    onExport: () -> Unit = {},
    onArchive: () -> Unit = {},
    onEditAbout: (() -> Unit)? = null,
    onMemory: (() -> Unit)? = null,
    extra: List<ProfileAction> = emptyList(),
    panel: Boolean = false,
    sharedMedia: (@Composable ((@Composable () -> Unit) -> Unit))? = null,
    tabsAtTop: Boolean = false,
    atTop: () -> Boolean = { true },
    onDismiss: () -> Unit,
) {
    // The clipboard manager is read here, in the outer composition, and passed down the chain to
    // AssistantProfileBody.
    val manager = LocalClipboardManager.current
    // The content is wrapped in a lambda so the chosen host decides where it is composed. Every
    // argument is passed by position, so the order must match AssistantProfileContent's parameter
    // list. Neighbours of the same type, such as onSettings and onModel, would still compile if
    // swapped.
    val shown: @Composable () -> Unit = {
        AssistantProfileContent(
            onDismiss, role, atTop, sharedMedia, name, tabsAtTop, pack, id, onSettings,
            onModel,
            notify,
            onNotify,
            onFolder,
            onMemory,
            showPrompt,
            extra,
            about,
            manager,
            onEditAbout,
            prompt,
            onRefresh,
            onExport,
            archived,
            canArchive,
            onArchive,
            canStop,
            onStop,
            info,
        )
    }
    // The wrapper depends on whether the profile is shown as a panel, a dialog or a sheet.
    val host: @Composable (@Composable () -> Unit) -> Unit =
        when {
            // The panel flag is checked first. Only when panel is false does the window class pick
            // between a dialog and a sheet. For example, panel=false with sheetsAsDialogs=true
            // gives the dialog body.
            panel -> { c -> AssistantProfilePanel(c) }
            windowClass().sheetsAsDialogs -> { c ->
                AssistantProfileDialogBody(
                    onDismiss,
                    c,
                )
            }
            else -> { c -> AssistantProfileSheetBody(onDismiss, c) }
        }
    // The chosen wrapper composes the content exactly once, here.
    host(shown)
}

@Composable
private fun AssistantProfileContent(
    onDismiss: () -> Unit,
    role: String?,
    atTop: () -> Boolean,
    sharedMedia: @Composable ((@Composable () -> Unit) -> Unit)?,
    name: String,
    tabsAtTop: Boolean,
    pack: String,
    id: String?,
    onSettings: () -> Unit,
    onModel: () -> Unit,
    notify: NotifyPolicy.Chat?,
    onNotify: () -> Unit,
    onFolder: () -> Unit,
    onMemory: (() -> Unit)?,
    showPrompt: Boolean,
    extra: List<ProfileAction>,
    about: List<String>,
    manager: ClipboardManager,
    onEditAbout: (() -> Unit)?,
    prompt: String?,
    onRefresh: () -> Unit,
    onExport: () -> Unit,
    archived: Boolean,
    canArchive: Boolean,
    onArchive: () -> Unit,
    canStop: Boolean,
    onStop: () -> Unit,
    info: List<Pair<String, String>>,
) {
    // The back handler is registered only when role is non-null. The role value itself is not used
    // in this check.
    role?.let {
        BackHandler(enabled = true, onBack = onDismiss)
    }
    val content: @Composable () -> Unit = {
        LazyRow(
            horizontalArrangement = Arrangement.spacedBy(AppTheme.space.m),
            contentPadding = PaddingValues(horizontal = AppTheme.space.l),
        ) {
            // Only the action whose key is "settings" calls onSettings. Every other fixed action
            // in ACTIONS just dismisses the profile.
            items(
                ACTIONS,
            ) { a ->
                AssistantAction(a.label, a.icon, { if (a.key == "settings") onSettings() else onDismiss() }, a.key)
            }
            // The key for each extra action is built from its label, so two extras with the same
            // label get the same key.
            items(extra) { a -> AssistantAction(a.label, a.icon, a.onClick, "profile_extra_${a.label}") }
        }
        AssistantProfileBody(
            name,
            pack,
            info,
            id,
            notify,
            archived,
            canArchive,
            canStop,
            showPrompt,
            about,
            manager,
            onSettings,
            onModel,
            onNotify,
            onFolder,
            onMemory,
            onEditAbout,
            prompt,
            onRefresh,
            onExport,
            onArchive,
            onStop,
            onDismiss,
        )
    }
    // tabsAtTop is also forwarded to the header. In both branches the header is composed first and
    // the content below it, within the same scroll state.
    if (tabsAtTop) {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        ) {
            AssistantProfileTabsHeader(
                pack,
                role,
                atTop,
                sharedMedia,
                name,
                tabsAtTop,
                id,
            )
            content()
        }
    } else {
        Column(
            Modifier.fillMaxWidth().verticalScroll(rememberScrollState()),
        ) {
            AssistantProfileTabsHeader(
                pack,
                role,
                atTop,
                sharedMedia,
                name,
                tabsAtTop,
                id,
            )
            content()
        }
    }
}

private const val ABOUT_LINES = 3

/**
 * Carries requests to open an assistant's profile.
 */
val LocalAssistantProfileRequest: ProvidableCompositionLocal<MutableStateFlow<String?>> =
    staticCompositionLocalOf { MutableStateFlow<String?>(null) }

private val ABOUT_LINE = 22.sp
