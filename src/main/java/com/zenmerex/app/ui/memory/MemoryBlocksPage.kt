/*
 * Shows the memory blocks of every computer that hosts one of the account's assistants, and lets
 * the user open per-block sheets for readers, own areas and per-assistant visibility, edit areas,
 * rename a block and ask for a full reset. Sessions and account settings give the assistants, the
 * assistants give the machine ids, and a LaunchedEffect keyed on those ids and a reload counter
 * fills `blocks` and `error`. Taps only set state (`blockSheet`, `editingArea`, `awakenedBlock`,
 * `resetConfirm`), and the overlays at the end of the function compose from that state. Every
 * write bumps the reload counter afterwards so the list is fetched again, and `creatingBlock`
 * doubles as a busy flag that blocks repeated writes while one is pending.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.memory.MemoryBlocks.Block
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.ActionRow
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AlertDialog
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.EditValueRow
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.UnderBars
import kotlinx.coroutines.launch
import java.util.Locale

/**
 * The user surface for memory blocks. The blocks are loaded from every computer
 * of the account; the page shows them together with their sheets and dialogs.
 */
@Composable
fun MemoryBlocksPage(
    client: HappierClient,
    onBack: () -> Unit,
    onOpenMap: (String) -> Unit,
) {
    // Collected as state so a change in sessions recomposes the page and invalidates the
    // `remember` that derives the assistants.
    val sessions by client.sessions.collectAsState()
    val accountSettings by client.accountSettings.collectAsState()
    // Recomputed when the sessions or the account settings change.
    val assistants = remember(sessions, accountSettings) { Connectome.assistantsOf(client) }
    // Assistants without a machine id are dropped and duplicates removed; since LaunchedEffect
    // compares keys by equality, a new but equal id list does not start another load.
    val machineIds = remember(assistants) {
        assistants.mapNotNull { it.session.machineId }.distinct()
    }

    // Null until the first load finishes; readers treat null like an empty list.
    var blocks by remember { mutableStateOf<List<Block>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // The counter is kept as a state object as well as a delegated var so it can be handed to
    // MemoryBlocksRename, which can then trigger the same reload.
    val reloadState = remember { mutableIntStateOf(0) }
    var reload by reloadState
    var creatingBlock by remember { mutableStateOf(false) }
    // Non-null opens AssistantAreasSheet for this block and assistant.
    var awakenedBlock by remember { mutableStateOf<Triple<Block, String, String>?>(null) } // block, ownerAvatarKey, ownerName
    val scope = rememberCoroutineScope()
    // Open area editor (null = closed).
    var editingArea by remember { mutableStateOf<AreaEdit?>(null) }
    // True shows the full-reset dialog.
    var resetConfirm by remember { mutableStateOf(false) }
    // The block sheet: block and mode ("readers", "areas", anything else shows what each assistant sees).
    var blockSheet by remember { mutableStateOf<Pair<Block, String>?>(null) }

    // Loads the blocks of every computer; bumping `reload` runs the same load again.
    LaunchedEffect(machineIds, reload) {
        // Machines are queried one after another, and each call is wrapped in runCatching so a
        // failing computer does not stop the others from loading.
        val results = machineIds.map { id ->
            id to runCatching { MemoryBlocks.list(client, id) }
        }
        // Blocks from all successful machines are merged; a failed machine adds nothing. Example:
        // A returns two blocks and B throws, so the page lists A's two blocks.
        blocks = results.flatMap { (_, r) -> r.getOrDefault(emptyList()) }
        // Only the first failure that is not silenced becomes the message, and later ones are
        // dropped. The value is null when every machine succeeded or every failure was silenced,
        // which also clears an earlier error.
        error = results.firstNotNullOfOrNull { (id, r) ->
            val e = r.exceptionOrNull() ?: return@firstNotNullOfOrNull null
            // Failures that MemoryBlocks.silent accepts are not shown.
            if (MemoryBlocks.silent(client.machines.value[id], e)) null
            // Name the computer in the message.
            else "«${client.machines.value[id]?.host ?: "компьютер"}»: " +
                ((e as? Connectome.Failed)?.message ?: ErrorText.of(e, "компьютер не ответил"))
        }
    }

    // Counts distinct machines that hold at least one block, for the reset dialog. Example: blocks
    // on A, A and B give 2.
    val machinesWithBlocks = (blocks ?: emptyList()).map { it.machineId }.distinct().size
    val scroll = rememberScrollState()

    UnderBars(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        head = { PageBar("Воспоминания", onBack = onBack) },
    ) {
        // The whole page body scrolls, and its bottom padding keeps the last row clear of the
        // bottom edge.
        Column(
            Modifier
                .windowInsetsPadding(WindowInsets.navigationBars.only(WindowInsetsSides.Horizontal))
                .padding(horizontal = 16.dp)
                .fillMaxWidth()
                .fillMaxHeight()
                .verticalScroll(scroll)
                .padding(top = 4.dp, bottom = 44.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            Text(
                "Здесь записываются наблюдения ассистентов: о владельце и об окружающем мире. " +
                    "Вы можете просматривать и удалять память, создавать области общей памяти " +
                    "(гостиная, офис, гараж...), " +
                    "устанавливать видимость областей и проверять доступ ассистентов к памяти. " +
                    "Память хранится в обычных файлах .md",
                textAlign = TextAlign.Start,
            )

            // The same error is shown again inside the block sheet, because the sheet covers this
            // notice.
            error?.let { Notice(it, true) }

            // Empty both while loading and when no computer has blocks.
            val list = blocks.orEmpty()
            Group(
                "ОБЛАСТИ",
                "Воспоминание привязывается к той комнате, в которой произошло. " +
                    "В разговоре ассистент знает только то, что относится к его текущей локации " +
                    "и к явно открытым ему областям.",
            ) {
                AreaDetector()
                // Tapping a row opens the block sheet with the mode "detail", which falls into the
                // sheet's visibility branch.
                list.forEachIndexed { i, b ->
                    if (i > 0) RowDivider(inset = true)
                    NavRow(
                        title = b.title,
                        info = BlockLabels.statusLabel(b) + if (b.live) " · в работе" else "",
                    ) { blockSheet = b to "detail" }
                }
                // Disabled while `creatingBlock` is set, so a second creation cannot start during
                // the first.
                ActionRow(
                    "Создать область...",
                    icon = Icons.Outlined.Add,
                    enabled = !creatingBlock,
                ) {
                    // If any block exists, the first one's areas sheet opens instead of creating
                    // anything; creation only happens when the list is empty.
                    list.firstOrNull()?.let { blockSheet = it to "areas" } ?: run {
                        // No block yet: «Мой коннектом» is made on the first computer, and the reload lists it.
                        creatingBlock = true
                        scope.launch {
                            // The creator is built with all machine ids and invoked at once.
                            // Success stores null, which clears an earlier error, and a failure
                            // stores a readable message.
                            error = runCatching { MemoryBlocksCreateConnection(client, machineIds)() }
                                .exceptionOrNull()?.let { (it as? Connectome.Failed)?.message ?: ErrorText.of(it, "компьютер не ответил") }
                            // The flag is cleared and the reload bumped after success and after
                            // failure alike.
                            creatingBlock = false
                            reload++
                        }
                    }
                }
            }

            // The memories group and the reset button appear only when at least one block is
            // loaded.
            if (list.isNotEmpty()) {
                Group(
                    "ВОСПОМИНАНИЯ",
                ) {
                    // Lists the same blocks as the areas group, with a display title and a meta
                    // line, and opens the same detail sheet.
                    list.forEach { block ->
                        NavRow(
                            BlockLabels.displayTitle(block.title),
                            "${BlockLabels.metaLine(block)} ›",
                        ) { blockSheet = block to "detail" }
                    }
                    // Full reset; asks for confirmation first.
                    Section(
                        title = null,
                        modifier = Modifier.fillMaxWidth(),
                    ) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Column(Modifier.weight(1f)) {
                                Text("Полный сброс", style = MaterialTheme.typography.labelLarge)
                            }
                            // Only raises `resetConfirm`; the dialog below is composed from that
                            // flag.
                            Button(
                                onClick = { resetConfirm = true },
                                colors = ButtonDefaults.buttonColors(
                                    containerColor = Color(0xFFC8341E)
                                ),
                            ) { Text("Сбросить") }
                        }
                    }
                }
            }
        }
    }

    // Closing the sheet reloads everything, while `onSaved` swaps the saved block in by machine id
    // and block id so the page shows it before the reload returns.
    awakenedBlock?.let { (block, avatarKey, name) ->
        AssistantAreasSheet(
            client = client,
            block = block,
            ownerAvatarKey = avatarKey,
            ownerName = name,
            onDismiss = { awakenedBlock = null; reload++ },
            onSaved = { saved ->
                blocks = blocks?.map { b -> if (b.machineId == saved.machineId && b.id == saved.id) saved else b }
            },
        )
    }
    // Area editor; closing it reloads the blocks.
    editingArea?.let { edit ->
        AreaEditor(client, edit) { _, _ -> editingArea = null; reload++ }
    }
    // Reset-memory confirmation.
    if (resetConfirm) {
        // The dialog text reports the machine count from `machinesWithBlocks`; dismissing it and
        // its button both just clear `resetConfirm`.
        AlertDialog(
            onDismissRequest = { resetConfirm = false },
            confirmButton = {
                TextButton(onClick = { resetConfirm = false }) { Text("Отмена") }
            },
            title = { Text("Полный сброс памяти?") },
            text = {
                Text(
                    "Все воспоминания на компьютерах ($machinesWithBlocks) будут перенесены в корзину.",
                    textAlign = TextAlign.Center,
                )
            },
        )
    }
    // The second value is the sheet mode: "readers", "areas", or any other string for the
    // visibility view.
    blockSheet?.let { (b, replace) ->
        val live = blocks?.firstOrNull { it.machineId == b.machineId && it.id == b.id } ?: b
        // Only assistants whose session runs on the block's computer are offered as readers.
        val owners = assistants.filter { a -> a.session.machineId == live.machineId }
        AdaptiveSheet(onDismiss = { blockSheet = null }) {
            Column(
                Modifier
                    .padding(horizontal = 16.dp)
                    .padding(bottom = 20.dp)
                    .verticalScroll(rememberScrollState()),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The heading follows the same mode split as the body below.
                AppText(
                    when (replace) {
                        "readers" -> "Кто читает «${live.title}»"
                        "areas" -> "Ваши области"
                        else -> "Что видит каждый"
                    },
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.padding(horizontal = 4.dp),
                )
                when (replace) {
                    "readers" -> Group(
                        null,
                        "Все ассистенты подключаются сами — выключите, если кому-то не нужно.",
                    ) {
                        // Assistants without an avatar key get no row, since reading is tracked
                        // per key.
                        owners.forEachIndexed { i, a ->
                            if (i > 0) RowDivider(inset = true)
                            val key = Assistants.avatarKey(a.session)
                            if (key != null) {
                                val reads = live.readBy(key)
                                NavRow(a.name, if (reads) "читает" else "не читает") {
                                    // `creatingBlock` is reused as a busy flag here, so taps are
                                    // ignored while a reader change is still in flight.
                                    if (creatingBlock) return@NavRow
                                    creatingBlock = true
                                    scope.launch {
                                        // Sets the opposite of the current state. Success clears
                                        // the error, and either outcome ends with a reload.
                                        error = runCatching { MemoryBlocks.setReader(client, live, key, !reads) }
                                            .exceptionOrNull()?.let { ErrorText.of(it, "компьютер не ответил") }
                                        creatingBlock = false
                                        reload++
                                    }
                                }
                            }
                        }
                    }
                    "areas" -> Group(
                        null,
                        "Своя область — например, «Домашнее» или «Студия»; " +
                            "новые воспоминания попадают в неё сами.",
                    ) {
                        // Area names are capitalised with Locale.ROOT, so "студия" shows as
                        // "Студия". Tapping one closes the sheet and opens the area editor for it.
                        live.own.forEach { area ->
                            NavRow(area.name.replaceFirstChar { it.uppercase(Locale.ROOT) }, null) {
                                blockSheet = null
                                editingArea = AreaEdit(live, area)
                            }
                            RowDivider(inset = true)
                        }
                        // Opens the editor with a null area, which AreaEdit receives for a new
                        // area.
                        ActionRow(
                            "Создать область",
                            icon = Icons.Outlined.Add,
                            enabled = !creatingBlock,
                        ) {
                            blockSheet = null
                            editingArea = AreaEdit(live, null)
                        }
                    }
                    else -> Group(
                        null,
                        "Ассистент видит воспоминание, если открыты все его темы " +
                            "или оно в открытой ему вашей области. Здоровье, деньги, " +
                            "отношения и где вы — закрыты, пока вы их не откроете: " +
                            "воспоминание с такой закрытой темой не видно никогда.",
                    ) {
                        // Only assistants that read the block are listed, and each row summarises
                        // what `openTo` allows for that assistant.
                        owners.filter { a -> Assistants.avatarKey(a.session)?.let { live.readBy(it) } == true }
                            .forEachIndexed { i, a ->
                                if (i > 0) RowDivider(inset = true)
                                val key = Assistants.avatarKey(a.session)
                                if (key != null) {
                                    val allowed = live.openTo(key)
                                    NavRow(a.name, MemoryBlocks.openWords(allowed, live.areas, live.sensitive, live.own)) {
                                        // Opens AssistantAreasSheet for this block and assistant;
                                        // the block sheet stays open underneath.
                                        awakenedBlock = Triple(live, key, a.name)
                                    }
                                }
                            }
                        // The readers' switches: "2 из 3" assistants of this computer read the block.
                        val reading = owners.count { a -> Assistants.avatarKey(a.session)?.let { live.readBy(it) } == true }
                        // Shown only if this computer has assistants. Tapping it switches the same
                        // sheet to "readers" mode.
                        if (owners.isNotEmpty()) NavRow("Кто читает", "$reading из ${owners.size}") { blockSheet = live to "readers" }
                        // Closes the sheet before navigating, and passes the block key to the map;
                        // the count is followed by the word from Connectome3d.engrams.
                        NavRow("Открыть на карте", "${live.entities} ${Connectome3d.engrams(live.entities)}") { blockSheet = null; onOpenMap(live.key) }
                        // Blank names and names over 80 characters are rejected: 80 characters
                        // pass and 81 do not. The rename receives `reloadState` so it can refresh
                        // the list.
                        EditValueRow(
                            "Название", live.title, MemoryBlocksRename(client, live, reloadState), Icons.Outlined.Edit,
                            check = { v -> if (v.isBlank()) "Назовите общую память" else if (v.length > 80) "Не длиннее 80 знаков" else null },
                        )
                    }
                }
                // Repeats the page error inside the sheet, so failed reader changes are visible
                // while the sheet stays open.
                error?.let { Notice(it, true) }
            }
        }
    }
}
