package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Folder
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.LaunchedEffect
import com.zenmerex.app.core.assistants.AssistantWindows
import com.zenmerex.app.core.model.RemotePath
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ChoiceRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.Hint
import com.zenmerex.app.ui.common.ItemRow
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.Option
import com.zenmerex.app.ui.common.PickerRow
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.RowDivider
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import java.util.concurrent.CancellationException

// MARK: - Machine-checked folder paths

private const val FOLDERS_RPC = "zenmerex.sandbox.folders"

/**
 * Asks the session's machine about [path] for [places]. Returns an unavailable result when the
 * machine can't be reached, and a legacy one when its ZenmeRex doesn't support the check.
 */
internal suspend fun checkRightsFolder(
    client: HappierClient,
    session: SessionInfo,
    path: String,
    places: List<RightsPlace>,
    supported: Boolean,
    browse: Boolean = false,
    addPaths: Set<String> = emptySet(),
): RightsFolderResult {
    val machine = session.machineId
    val failed = RightsFolderResult(null, false,
        "Компьютер не ответил. Проверьте связь и попробуйте снова.",
        emptyList(), emptyList(), emptyList(), unavailable = true)
    if (machine == null) return failed
    // The rejection is copied from failed, so a legacy result is also unavailable and has empty
    // lists. RightsFolderMatches therefore shows only its reason.
    val rejection = failed.copy(
        reason = "На компьютере нужна новая версия ZenmeRex для проверки пути.", legacy = true)
    if (!supported) return rejection
    val data = try {
        // A place with a null id is sent as "dm". The match, unchecked and title lookups below use
        // the same fallback, so all of them must change together. An empty addPaths is sent as
        // null, not as an empty list.
        client.machineRpc(machine, FOLDERS_RPC, jsonOf(
            "sessionId" to session.id,
            "path" to path,
            "browse" to browse,
            "places" to places.map { it.id ?: "dm" },
            "addPaths" to addPaths.takeIf { it.isNotEmpty() }?.toList(),
        ), 15_000)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so that a restarted LaunchedEffect or a closed sheet stops the
        // call. The catch below would otherwise turn cancellation into a "no reply" result.
        throw e
    } catch (e: Exception) {
        // Errors that MachineRetry.lacks recognises count as an old ZenmeRex; any other error
        // counts as no reply.
        return if (MachineRetry.lacks(e)) rejection else failed
    }
    // An "unsupported" error means the machine's ZenmeRex is too old for this check.
    if (data.get("ok")?.getBool() != true) {
        return if (data.get("error")?.getStr() == "unsupported") rejection
        else failed
    }
    // A match missing place or root is dropped. A missing write or canOpen reads as false.
    return RightsFolderResult(
        path = data["path"]?.getStr(),
        canOpen = data["canOpen"]?.getBool() == true,
        reason = data["reason"]?.getStr(),
        children = (data["children"]?.getArr() ?: emptyList()).mapNotNull(JsonElement::getStr),
        matches = (data["matches"]?.getArr() ?: emptyList()).mapNotNull { element ->
            val placeId = element["place"]?.getStr() ?: return@mapNotNull null
            val root = element["root"]?.getStr() ?: return@mapNotNull null
            RightsFolderMatch(placeId, root, element["write"]?.getBool() == true)
        },
        unchecked = (data["unchecked"]?.getArr() ?: emptyList()).mapNotNull(JsonElement::getStr),
    )
}

@Composable
internal fun RightsPathSheet(
    client: HappierClient,
    session: SessionInfo,
    places: List<RightsPlace>,
    supported: Boolean,
    onDismiss: () -> Unit,
) {
    var path by remember { mutableStateOf("") }
    var result by remember { mutableStateOf<RightsFolderResult?>(null) }
    var checking by remember { mutableStateOf(false) }
    var touched by remember { mutableStateOf(false) }
    val scope = rememberCoroutineScope()
    val entered = AssistantWindows.folderPath(path)

    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Проверить путь", style = MaterialTheme.typography.titleLarge)
            AppTextField(
                value = path,
                onValueChange = {
                    path = it
                    result = null
                    touched = false
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !checking,
                label = {
                    Text(
                        "Полный путь к файлу или папке",
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                isError = touched && entered == null,
                singleLine = true,
            )
            if (touched && entered == null) {
                Hint("Введите полный путь к папке.")
            }
            // touched is set before validation, so pressing with a bad path shows the error
            // without starting a check.
            PillButton(
                text = if (checking) "Проверяем…" else "Проверить путь",
                onClick = {
                    touched = true
                    val toCheck = entered ?: return@PillButton
                    checking = true
                    scope.launch {
                        try {
                            result = checkRightsFolder(client, session, toCheck, places, supported)
                        } finally {
                            checking = false
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = !checking,
            )
            result?.let { RightsFolderMatches(it, places) }
        }
    }
}

@Composable
private fun RightsFolderMatches(result: RightsFolderResult, places: List<RightsPlace>) {
    result.reason?.let { Notice(it) }
    // Only the reason is shown for unreachable or legacy results, and when the machine gave no
    // path.
    if (result.path == null || result.unavailable) return
    val matched = result.matches.filter { match -> places.any { (it.id ?: "dm") == match.place } }
    if (matched.isEmpty()) {
        // The "closed" hint shows only if the path opens and at least one offered place was
        // actually checked.
        val firstOpen = places.firstOrNull { (it.id ?: "dm") !in result.unchecked }
        if (firstOpen != null && result.canOpen) {
            Hint("По текущим настройкам папка закрыта.")
        }
    }
    if (matched.isNotEmpty()) {
        Group(title = "Открыта по настройкам") {
            matched.forEachIndexed { index, match ->
                if (index > 0) RowDivider(inset = true)
                // `first` can't fail here, because matched was filtered with the same predicate.
                val place = places.first { (it.id ?: "dm") == match.place }
                val access = if (match.write) "Чтение и запись" else "Чтение"
                ItemRow(title = place.title, subtitle = "$access · ${match.root}",
                    icon = place.icon, iconTint = place.hue)
            }
        }
    }
    if (result.unchecked.isNotEmpty()) {
        // This can be empty when no unchecked id belongs to an offered place, so it is checked
        // before the hint is shown.
        val pending = places.filter { (it.id ?: "dm") in result.unchecked }
            .joinToString { it.title }
        if (pending.isNotEmpty()) {
            Hint("Доступ не подтверждён: $pending.")
        }
    }
}

/**
 * Picks a folder, or some of its subfolders, to open for a place, checking the choice on the
 * session's machine before it can be added.
 */
@Composable
internal fun RightsOpenFolderSheet(
    client: HappierClient,
    session: SessionInfo,
    initialPlace: RightsPlace,
    places: List<RightsPlace>,
    assistantKey: String,
    settings: JsonObject?,
    initial: String,
    supported: Boolean,
    onDismiss: () -> Unit,
    onAdd: (RightsPlace, List<AssistantWindows.Folder>) -> Unit,
) {
    // Keyed on initialPlace.id, so opening the sheet for another place resets the target.
    var target by remember(initialPlace.id) { mutableStateOf(initialPlace) }
    // A place with an id uses its own window settings; a null id falls back to the assistant-wide
    // ones.
    val current = target.id?.let { AssistantWindows.ofPlace(settings, assistantKey, it) }
        ?: AssistantWindows.of(settings, assistantKey)
    val present = current.folders.orEmpty().map { it.path }

    var path by remember { mutableStateOf(initial) }
    var write by remember { mutableStateOf(false) }
    var browsing by remember { mutableStateOf(false) }
    var selection by remember { mutableStateOf<Set<String>>(emptySet()) }
    val entered = AssistantWindows.folderPath(path)

    // Debounced check of the typed path; reset whenever the path or place changes.
    var checkEntered by remember(entered, target.id) { mutableStateOf<RightsFolderResult?>(null) }
    // Each change of key cancels the pending delay, so only a path left unchanged for 280 ms is
    // checked. browse = true asks for the children used by the subfolder picker.
    LaunchedEffect(entered, session.machineId, target.id, supported) {
        val toCheck = entered ?: return@LaunchedEffect
        delay(280)
        checkEntered = checkRightsFolder(client, session, toCheck, listOf(target), supported, browse = true)
    }
    // Debounced check of the chosen subfolders.
    var checkSelection by remember(entered, target.id, selection) { mutableStateOf<RightsFolderResult?>(null) }
    // This is the same debounce for the subfolder set, sent as addPaths against the typed folder.
    // It does nothing while the selection is empty.
    LaunchedEffect(entered, target.id, selection, supported) {
        val toCheck = entered
        if (toCheck == null || selection.isEmpty()) return@LaunchedEffect
        delay(200)
        checkSelection = checkRightsFolder(client, session, toCheck, listOf(target), supported, addPaths = selection)
    }

    // The browser replaces this sheet while it is open. Picking a folder clears the selection,
    // because the chosen subfolders belonged to the old path.
    if (browsing) {
        RightsBrowseFolders(
            client = client,
            session = session,
            place = target,
            start = checkEntered?.path ?: "~",
            onDismiss = { browsing = false },
            onSelect = { path = it; selection = emptySet(); browsing = false },
        )
        return
    }

    // With no subfolders chosen, this holds the single path to add. It prefers the machine's
    // resolved path over the typed one, e.g. typed "~/docs" with a resolved path "/home/u/docs"
    // gives {"/home/u/docs"}.
    val checked = selection.ifEmpty { setOfNotNull(checkEntered?.path ?: entered) }
    // The typed path is also compared while nothing is selected, because the resolved path may
    // differ from the stored form.
    val duplicate = checked.any {
        it in present || (entered in present && selection.isEmpty())
    }
    AdaptiveSheet(onDismiss = onDismiss, isVisible = path.isNotBlank()) {
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Открыть папку", style = MaterialTheme.typography.titleLarge)
            Group("Где") {
                if (places.size > 1) {
                    PickerRow(
                        title = "Для какого места",
                        options = places.map { Option(it, it.title) },
                        selection = target,
                        icon = target.icon,
                        tint = target.hue,
                        onPick = { target = it; selection = emptySet() },
                    )
                } else {
                    ItemRow(title = target.title, icon = target.icon, iconTint = target.hue)
                }
            }
            AppTextField(
                value = path,
                onValueChange = { path = it; selection = emptySet() },
                modifier = Modifier.fillMaxWidth(),
                label = {
                    Text(
                        "Полный путь к файлу или папке",
                        style = MaterialTheme.typography.bodyMedium,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                },
                isError = path.isNotBlank() && entered == null,
                singleLine = true,
            )
            // Browsing is offered only when supported, because RightsBrowseFolders always checks
            // with supported = true.
            if (supported) {
                Group {
                    ActionRow("Выбрать папку", Icons.Outlined.Folder) { browsing = true }
                }
            }
            if (duplicate) {
                Notice("Эта папка уже есть в разрешениях.", true)
            } else when {
                // The legacy branch must stay ahead of the reason branch. A legacy result also
                // carries the "update ZenmeRex" reason, so the reason branch would otherwise show
                // it as a notice instead of this hint.
                entered != null && checkEntered == null -> Hint("Проверяем путь…")
                checkEntered?.legacy == true -> Hint(
                    "Компьютер проверит папку при запуске клетки. " +
                        "Для проверки здесь обновите ZenmeRex на нём."
                )
                checkEntered?.reason != null ->
                    Notice(checkEntered?.reason.orEmpty(), !checkEntered!!.canOpen)
                checkEntered?.canOpen == true -> Hint("Папка есть на компьютере.")
                else -> {}
            }
            // Subfolders are offered only when the folder itself can't be opened.
            if (checkEntered?.canOpen == false) {
                val children = checkEntered?.children.orEmpty()
                if (children.isNotEmpty()) {
                    Group("Выбрать подпапки") {
                        children.forEachIndexed { index, child ->
                            if (index > 0) RowDivider(inset = true)
                            ChoiceRow(
                                title = RemotePath.name(child),
                                selected = child in selection,
                                icon = Icons.Outlined.Folder,
                                tint = target.hue,
                                onClick = { selection = if (child in selection) selection - child else selection + child },
                            )
                        }
                    }
                }
            }
            if (selection.isNotEmpty()) when {
                checkSelection == null -> Hint("Проверяем выбранные подпапки…")
                checkSelection?.reason != null ->
                    Notice(checkSelection?.reason.orEmpty(), !checkSelection!!.canOpen)
            }
            Group("Доступ") {
                ChoiceRow(
                    title = "Чтение",
                    selected = !write,
                    tint = target.hue,
                    radio = true,
                    onClick = { write = false },
                )
                RowDivider()
                ChoiceRow(
                    title = "Чтение и запись",
                    selected = write,
                    tint = target.hue,
                    radio = true,
                    onClick = { write = true },
                )
            }
            // A null folder list means no folders are chosen yet. Adding the first one switches
            // from all regular folders to this list.
            if (current.folders == null) {
                Hint("Список выбранных папок заменит доступ ко всем обычным папкам.")
            }
            if (target.id?.startsWith("group:") == true) {
                Hint("Попросить об этой папке сможет любой участник группы.")
            }
            PillButton(
                text = "Открыть для «${target.name}»",
                onClick = {
                    onAdd(target, checked.map { AssistantWindows.Folder(it, write) })
                },
                modifier = Modifier.fillMaxWidth(),
                enabled = checked.isNotEmpty() && !duplicate && when {
                    selection.ifEmpty { null } == null ->
                        checkEntered?.canOpen == true || checkEntered?.legacy == true
                    else -> checkSelection?.canOpen == true
                },
            )
        }
    }
}

@Composable
private fun RightsBrowseFolders(
    client: HappierClient,
    session: SessionInfo,
    place: RightsPlace,
    start: String,
    onDismiss: () -> Unit,
    onSelect: (String) -> Unit,
) {
    var path by remember { mutableStateOf(start) }
    // Cleared on each path change, so "Читаем список папок…" shows while the new listing loads.
    var browse by remember(path) { mutableStateOf<RightsFolderResult?>(null) }
    LaunchedEffect(path, session.machineId) {
        browse = checkRightsFolder(client, session, path, listOf(place), supported = true, browse = true)
    }

    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText("Выбрать папку", style = MaterialTheme.typography.titleLarge)
            // Shows the machine's resolved form once known, e.g. for "~".
            Hint(browse?.path ?: path)
            if (browse == null) Hint("Читаем список папок…")
            browse?.reason?.let { Notice(it) }
            if (path != "~") {
                Group {
                    ActionRow("Домашняя папка") { path = "~" }
                    // The parent is hidden when it is the filesystem root.
                    val parent = RemotePath.parent(path)?.takeIf { !RemotePath.isRoot(it) }
                    if (parent != null) {
                        RowDivider(inset = true)
                        ActionRow("На уровень выше") { path = parent }
                    }
                }
            }
            val children = browse?.children.orEmpty()
            if (children.isNotEmpty()) {
                Group {
                    children.forEachIndexed { index, child ->
                        if (index > 0) RowDivider(inset = true)
                        NavRow(RemotePath.name(child), icon = Icons.Outlined.Folder,
                            tint = place.hue) { path = child }
                    }
                }
            }
            if (browse?.canOpen == true) {
                PillButton(
                    "Выбрать эту папку",
                    onClick = { browse?.path?.let(onSelect) },
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        }
    }
}

// MARK: - Edit open folder

@Composable
internal fun RightsEditFolderSheet(
    folder: AssistantWindows.Folder,
    presentation: RightsWindowsPresentation?,
    assistantKey: String,
    settings: JsonObject?,
    enabled: Boolean,
    onDismiss: () -> Unit,
    onChange: (write: Boolean?) -> Unit,
) {
    val shared = presentation?.places ?: emptyList()
    // Lists the other places whose folder lists hold the same path. The place being edited is left
    // out.
    val others = shared.filter { place ->
        val w = place.id?.let { AssistantWindows.ofPlace(settings, assistantKey, it) }
            ?: AssistantWindows.of(settings, assistantKey)
        place.id != presentation?.place?.id &&
            w.folders.orEmpty().any { it.path == folder.path }
    }
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            AppText(
                RemotePath.name(folder.path).ifBlank { "Папка" },
                style = MaterialTheme.typography.titleLarge,
            )
            Hint(folder.path)
            if (presentation != null) {
                Hint(presentation.place.title)
            }
            Group("Доступ") {
                ChoiceRow(
                    title = "Чтение",
                    subtitle = "Читает файлы в папке",
                    selected = !folder.write,
                    enabled = enabled,
                    onClick = { onChange(false) },
                )
                RowDivider(inset = true)
                ChoiceRow(
                    title = "Чтение и запись",
                    subtitle = "Может менять файлы в папке",
                    selected = folder.write,
                    enabled = enabled,
                    onClick = { onChange(true) },
                )
            }
            if (others.isNotEmpty()) {
                Group("Где ещё указана") {
                    Hint(others.joinToString { it.title })
                }
            }
            Group {
                // onChange(null) closes the folder; true and false set the write access.
                ActionRow("Закрыть папку для ассистента", destructive = true,
                    enabled = enabled) { onChange(null) }
            }
        }
    }
}
