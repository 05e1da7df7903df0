package com.zenmerex.app.ui.settings

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Logout
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.DeleteForever
import androidx.compose.material3.AlertDialog
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.core.settings.SettingsIndex
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.term.TerminalLaunch
import com.zenmerex.app.ui.achievements.AchievementsPage
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.SettingsPageColumn
import com.zenmerex.app.ui.common.SettingsSearchField
import com.zenmerex.app.ui.common.SettingsSearchResults
import com.zenmerex.app.ui.common.SettingsSection
import com.zenmerex.app.ui.common.SettingsSectionGroup
import com.zenmerex.app.ui.common.SettingsSectionMenu
import com.zenmerex.app.ui.common.TextButton
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.term.TerminalPage

/**
 * The settings root: the profile card and the home tiles, search over [settingsEntries], the page
 * list by [PageGroup] with this platform's extra pages, and the open page with its own depth
 * ([Place]). [start] opens a page by its name (as [SettingsRequest] does). Back walks up one
 * level, then leaves through [onBack].
 */
@Composable
fun SettingsScreen(
    client: HappierClient,
    prefs: AppPrefs,
    start: String? = null,
    onBack: () -> Unit = {},
    onLogout: () -> Unit = {},
    onAssistants: () -> Unit = {},
    modifier: Modifier = Modifier,
) {
    val platform = rememberSettingsPlatform()
    val query = remember { mutableStateOf("") }
    val searching = remember { mutableStateOf(false) }
    val nodeOf = remember { mutableStateOf<String?>(null) }
    val subOf = remember { mutableStateOf<String?>(null) }
    val terminal = remember { mutableStateOf<TerminalLaunch?>(null) }
    val appearance = remember { mutableStateOf<AppearanceSub?>(null) }
    val appearanceTrail = remember { mutableStateOf("") }
    val page = remember { mutableStateOf(Page.Profile) }
    val opened = remember { mutableStateOf(false) }
    val extra = remember { mutableStateOf<Int?>(null) }
    val assistant = remember { mutableStateOf<String?>(null) }
    val assistantPage = remember { mutableStateOf<String?>(null) }
    val openTarget = remember { OpenSettingsTargetAction(query, searching, nodeOf, subOf, terminal, appearance, appearanceTrail, page, extra, assistant, assistantPage) }
    val requested by SettingsRequest.page.collectAsState()
    LaunchedEffect(start) {
        val name = start ?: return@LaunchedEffect
        openTarget(SettingsIndex.Target.App(name))
        opened.value = Page.entries.any { it.name == name }
    }
    LaunchedEffect(requested) {
        val name = requested ?: return@LaunchedEffect
        openTarget(SettingsIndex.Target.App(name))
        opened.value = Page.entries.any { it.name == name }
        SettingsRequest.page.value = null
    }
    // An assistant's settings page lives with the assistants.
    LaunchedEffect(assistant.value) { if (assistant.value != null) { onAssistants(); assistant.value = null } }

    val place = Place(page.value.takeIf { opened.value }, extra.value, appearance.value, nodeOf.value, terminal.value, subOf.value)
    val up: () -> Unit = {
        when {
            terminal.value != null -> terminal.value = null
            subOf.value != null -> subOf.value = if (subOf.value!!.startsWith("module:")) "modules" else null
            appearance.value != null -> closeAppearance(appearance, appearanceTrail)
            nodeOf.value != null -> nodeOf.value = null
            opened.value -> opened.value = false
            extra.value != null -> extra.value = null
            searching.value -> { searching.value = false; query.value = "" }
            else -> onBack()
        }
    }
    BackHandler(place.depth > 0 || searching.value) { up() }

    // Pages read LocalPrefsVersion to be drawn again when a setting changes.
    val version by prefs.version.collectAsState()
    CompositionLocalProvider(LocalPrefsVersion provides version) {
    Box(modifier.fillMaxSize()) {
        val t = terminal.value
        val x = extra.value?.let { platform.extraPages.getOrNull(it) }
        when {
            t != null -> Column {
                PageBar(t.title, onBack = up)
                TerminalPage(client, t, Modifier.weight(1f))
            }
            // The changelog is its own lazy list: a scrolling column around it cannot measure it.
            opened.value && page.value == Page.Changelog -> Column {
                PageBar(page.value.title, onBack = up)
                ChangelogPage(Modifier.weight(1f))
            }
            opened.value -> Column {
                PageBar(appearance.value?.title?.ifEmpty { null } ?: page.value.title, onBack = up)
                SettingsPageColumn(Modifier.weight(1f)) {
                    SettingsPageContent(client, prefs, platform, page, nodeOf, subOf, terminal, appearance, appearanceTrail, opened, onLogout)
                }
            }
            x != null -> Column {
                PageBar(x.title, onBack = up)
                if (x.isScreen) x.content(if (x.needsClient) client else null)
                else SettingsPageColumn(Modifier.weight(1f)) { x.content(if (x.needsClient) client else null) }
            }
            // A found row opens its page, as a requested page does.
            else -> SettingsRoot(client, prefs, platform, query, searching, { openTarget(it); opened.value = Page.entries.any { p -> p.name == (it as? SettingsIndex.Target.App)?.page } }, onOpenPage = { page.value = it; opened.value = true },
                onExtra = { extra.value = it }, onLogout = onLogout, onAssistants = onAssistants)
        }
    }
    }
}

/** The root list: profile, tiles, search, the pages by group, the extra pages, «О приложении». */
@Composable
private fun SettingsRoot(
    client: HappierClient,
    prefs: AppPrefs,
    platform: SettingsPlatform,
    query: androidx.compose.runtime.MutableState<String>,
    searching: androidx.compose.runtime.MutableState<Boolean>,
    openTarget: (SettingsIndex.Target) -> Unit,
    onOpenPage: (Page) -> Unit,
    onExtra: (Int) -> Unit,
    onLogout: () -> Unit,
    onAssistants: () -> Unit,
) {
    prefs.version.collectAsState().value
    val extras = platform.extraPages
    val groups = PageGroup.entries.map { g ->
        val pages = Page.entries.filter { it.listed && it.group == g }
            .map { SettingsSection(it.name, it.title, it.icon, hue = it.hue) }
        val own = extras.withIndex().filter { (_, e) -> if (e.connect) g == PageGroup.Connect else g == PageGroup.Experimental }
            .map { (i, e) -> SettingsSection("extra:$i", e.title, e.icon, subtitle = e.subtitle, hue = e.accent) }
        SettingsSectionGroup(g.title, pages + own)
    } + listOfNotNull(
        if (prefs.developerMenu) SettingsSectionGroup(null, listOf(Page.Developer.let { SettingsSection(it.name, it.title, it.icon, hue = it.hue) })) else null,
    )
    val exit = remember { mutableStateOf(false) }
    val taps = remember { mutableStateOf(0) }
    val lastTap = remember { mutableLongStateOf(0L) }
    val note = remember { mutableStateOf<String?>(null) }
    SettingsSectionMenu(
        groups = if (query.value.isBlank()) groups else emptyList(),
        selected = null,
        onOpen = { key ->
            if (key.startsWith("extra:")) onExtra(key.removePrefix("extra:").toInt())
            else onOpenPage(Page.valueOf(key))
        },
        title = "Настройки",
        cards = true,
        header = {
            ProfileCard(client, onOpen = { onOpenPage(Page.Profile) }, Modifier.padding(horizontal = 12.dp))
            AiTiles(client, onAssistants = onAssistants, onComputers = { onOpenPage(Page.Computers) })
            LimitsTile(client, onClick = { onOpenPage(Page.Limits) })
            SettingsSearchField(query.value, { query.value = it; searching.value = it.isNotBlank() },
                Modifier.padding(horizontal = 12.dp, vertical = 8.dp).testTag("settings-search"))
            if (query.value.isNotBlank()) {
                Column(Modifier.padding(horizontal = 12.dp)) {
                    SettingsSearchResults(SettingsIndex.search(settingsEntries, query.value)) { openTarget(it.target) }
                }
            }
        },
        footer = {
            if (query.value.isBlank()) Group(modifier = Modifier.padding(12.dp)) {
                NavRow("О приложении", "Версия ${PlatformInfo.versionName}", Icons.Outlined.Info, hue = Hue.Grey, onClick = {
                    val now = System.currentTimeMillis()
                    val step = DeveloperTaps.step(taps.value, lastTap.longValue, now, prefs.developerMenu)
                    taps.value = step.taps; lastTap.longValue = now; note.value = step.note
                    if (step.unlock) prefs.developerMenu = true
                })
                note.value?.let { AppText(it, Modifier.padding(horizontal = 16.dp, vertical = 8.dp), style = quietStyle()) }
                RowDivider(true)
                NavRow("Выйти", null, Icons.AutoMirrored.Outlined.Logout, hue = Hue.Red, onClick = { exit.value = true })
            }
        },
    )
    if (exit.value) AlertDialog(
        onDismissRequest = { exit.value = false },
        title = { AppText("Выйти?") },
        text = { AppText("Ключи этого устройства будут удалены. Чаты на компьютерах продолжат работать, на сервере ничего не изменится. Войти снова — по QR-коду с другого вашего устройства или ключом восстановления.") },
        confirmButton = { TextButton(onClick = { exit.value = false; onLogout() }) { AppText("Выйти") } },
        dismissButton = { TextButton(onClick = { exit.value = false }) { AppText("Отмена") } },
    )
}

/** The open page's content. */
@Composable
private fun SettingsPageContent(
    client: HappierClient,
    prefs: AppPrefs,
    platform: SettingsPlatform,
    page: androidx.compose.runtime.MutableState<Page>,
    nodeOf: androidx.compose.runtime.MutableState<String?>,
    subOf: androidx.compose.runtime.MutableState<String?>,
    terminal: androidx.compose.runtime.MutableState<TerminalLaunch?>,
    appearance: androidx.compose.runtime.MutableState<AppearanceSub?>,
    appearanceTrail: androidx.compose.runtime.MutableState<String>,
    opened: androidx.compose.runtime.MutableState<Boolean>,
    onLogout: () -> Unit,
) {
    when (page.value) {
        Page.Profile -> {
            ProfileCard(client, onOpen = {})
            Group(modifier = Modifier.padding(top = 12.dp)) {
                NavRow("Удалить аккаунт", "Навсегда, со всеми устройствами", Icons.Outlined.DeleteForever, hue = Hue.Red,
                    onClick = { subOf.value = "delete-account" })
            }
            if (subOf.value == "delete-account") {
                DeleteAccountSheet(client, onDismiss = { subOf.value = null }, onDeleted = { subOf.value = null; onLogout() })
            }
        }
        Page.Computers -> {
            val id = nodeOf.value
            val m = id?.let { client.machines.collectAsState().value[it] }
            val sub = subOf.value
            val toVoice = { nodeOf.value = null; subOf.value = null; page.value = Page.Voice }
            if (id == null) ComputersPage(client, prefs, platform, onComputer = { nodeOf.value = it })
            // The computer's modules, then one module's own page.
            else if (m != null && sub == "modules") Group {
                MachineModuleRows(rememberMachineModules(client, id, online = m.active), m.host, m.platform) { subOf.value = "module:$it" }
            }
            else if (m != null && sub != null && sub.startsWith("module:")) ModulePage(client, m, sub.removePrefix("module:"), prefs, toVoice, toVoice)
            else {
                ComputerPage(client, platform, id, onTerminal = { terminal.value = it },
                    onSubscriptions = { nodeOf.value = null; page.value = Page.Accounts }, onRemoved = { nodeOf.value = null },
                    onPage = { if (it == "modules") subOf.value = it })
                // The agent CLIs on that computer: detect, install, update, sign in.
                client.machines.collectAsState().value[id]?.takeIf { it.active }?.let { m ->
                    MachineAgents(client, m, onOpenTerminal = { terminal.value = it })
                }
            }
        }
        Page.Accounts, Page.Limits -> { AddKeyGroup(client); LimitsRefreshButton(client); ReadingsPage(client) }
        Page.Voice -> { MyVoiceRow(client, prefs); CloudSttGroup(client, prefs) }
        Page.Mcp -> SharedMcpPage(client)
        Page.Appearance -> when (appearance.value) {
            AppearanceSub.Palettes -> PalettesPage(prefs)
            AppearanceSub.Font -> FontPage(prefs)
            else -> {
                ThemeRibbon(
                    themeItems(prefs.customThemes, prefs.activeCustomTheme, prefs.commonStyle()),
                    dark = shownDark(),
                    onPick = { prefs.activeCustomTheme = it },
                )
                ThemeModeGroup(prefs)
                Group {
                    for (sub in listOf(AppearanceSub.Palettes, AppearanceSub.Font)) NavRow(sub.title, onClick = { openAppearance(appearanceTrail, appearance, sub) })
                }
                GlassGroup(prefs)
            }
        }
        Page.Notifications -> { platform.NotificationsBanner(); platform.NotificationsDelivery(prefs) }
        Page.Privacy -> platform.PrivacySection(prefs)
        Page.Chats -> ChatsPage(client, prefs)
        Page.Devices -> ConnectPhoneBlock(client)
        Page.Invites -> InvitesPage(client, share = platform::shareText)
        Page.Premium -> PremiumPage(client, onAdmin = { page.value = Page.PremiumAdmin })
        Page.PremiumAdmin -> PremiumAdminPage(client)
        Page.Achievements -> AchievementsPage(client)
        Page.Report -> ReportPage(client, prefs)
        Page.Changelog -> ChangelogPage()
        Page.Terminal -> TerminalMachinesPage(client, onTerminal = { terminal.value = it })
        Page.Developer -> DeveloperPage(prefs, client, onHidden = { opened.value = false })
    }
}
