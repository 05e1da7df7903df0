/*
 * Builds the connectome screen. It loads one memory graph per sphere: either one sphere for each
 * assistant of the account, or only the block named by initialView. It draws them in the 3D scene,
 * or as a scrolling list once that scene reports a failure. The load runs in a LaunchedEffect that
 * rewrites spheres and error, and the UI branches on spheres being null (loading), empty or
 * filled. A tap on an assistant sphere reaches onDive through the avatar-key-to-session map, and a
 * tap on an engram sets card, which shows EngramSheet over the page.
 */
package com.zenmerex.app.ui.memory

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Hub
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.memory.Connectome
import com.zenmerex.app.core.memory.MemoryBlocks
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.common.EmptyState
import com.zenmerex.app.ui.common.Group
import com.zenmerex.app.ui.common.LocalBarInsets
import com.zenmerex.app.ui.common.NavRow
import com.zenmerex.app.ui.common.Notice
import com.zenmerex.app.ui.common.PageBar
import com.zenmerex.app.ui.common.RowDivider
import com.zenmerex.app.ui.common.UnderBars
import com.zenmerex.app.ui.common.webHex

/**
 * Карта коннектома: сферы памяти ассистентов аккаунта, а если [initialView] — ключ блока
 * («машина/block:id»), то только этот блок. Рисует объёмная сцена [Connectome3dView]; не встала —
 * те же сферы списком. Тронутая сфера ассистента ведёт в его чат ([onDive]).
 */
@Composable
fun ConnectomePage(
    client: HappierClient,
    prefs: AppPrefs,
    onBack: () -> Unit,
    onDive: (sessionId: String, messageSeq: Long) -> Unit,
    initialView: String? = null,
) {
    val sessions by client.sessions.collectAsState()
    val settings by client.accountSettings.collectAsState()
    // Recomputed whenever the sessions or account settings change, which in turn restarts the load
    // below.
    val assistants = remember(sessions, settings) { Connectome.assistantsOf(client) }
    // Null means still loading; an empty list means nothing loaded, and the page shows the empty
    // state.
    var spheres by remember { mutableStateOf<List<Connectome3d.Sphere>?>(null) }
    var error by remember { mutableStateOf<String?>(null) }
    // Почему объёмная сцена сдалась; с этого момента — список.
    var flat by remember { mutableStateOf<String?>(null) }
    // Открытая карточка энграммы: сфера и id.
    var card by remember { mutableStateOf<Pair<ConnectomeSpot, String>?>(null) }
    // The machine id is the part of the sphere key before the first slash, so a key like m1/x
    // gives m1; the last flag marks block spheres.
    fun open(s: Connectome3d.Sphere, id: String) {
        card = ConnectomeSpot(s.key.substringBefore('/'), s.key, s.name, MemoryBlocks.isBlockKey(s.key)) to id
    }
    // Theme colours converted for the scene: primary marks the central sphere, secondary the
    // others.
    val centre = webHex(MaterialTheme.colorScheme.primary)
    val other = webHex(MaterialTheme.colorScheme.secondary)

    LaunchedEffect(assistants, initialView) {
        // Сфера: ключ, машина, имя и сессия ассистента (у блока сессии нет).
        val wanted = if (initialView != null && MemoryBlocks.isBlockKey(initialView)) {
            // A block key yields exactly one sphere, with its machine taken from before /block:
            // and no session to dive into.
            listOf(Triple(initialView, initialView.substringBefore("/block:"), "Общая память") to null)
        } else {
            // Assistants lacking a machine id or an avatar key are dropped, since the graph call
            // needs both.
            assistants.mapNotNull { a ->
                val machine = a.session.machineId ?: return@mapNotNull null
                val key = Assistants.avatarKey(a.session) ?: return@mapNotNull null
                Triple(key, machine, a.name) to a.session.id
            }
        }
        // Сфера, что не загрузилась, выпадает; первая ошибка идёт в заметку.
        var failed: String? = null
        // Spheres is assigned only after every graph call finishes, so the spinner or the previous
        // list stays until then.
        spheres = wanted.mapNotNull { (sphere, _) ->
            val (key, machine, name) = sphere
            // Each graph call is isolated, so a failing sphere is skipped while the others still
            // load. With initialView null and assistants A, B and C, A gets the primary colour and
            // a true flag, while B and C get the secondary colour.
            runCatching { Connectome.graph(client, machine, key) }
                .onFailure { e -> if (failed == null) failed = "«$name»: " + ((e as? Connectome.Failed)?.message ?: ErrorText.of(e, "компьютер не ответил")) }
                .getOrNull()
                ?.let { g -> Connectome3d.Sphere(key, name, Connectome3d.sub(g, null), if (key == initialView || initialView == null && sphere == wanted.first().first) centre else other, key == initialView || sphere == wanted.first().first, g) }
        }
        // A load with no failures sets error back to null.
        error = failed
    }
    // Block spheres never appear here, so tapping one finds no session and does nothing; toMap
    // keeps the last session for a duplicate key.
    val sessionOf = remember(assistants) { assistants.mapNotNull { a -> Assistants.avatarKey(a.session)?.let { it to a.session.id } }.toMap() }

    UnderBars(
        modifier = Modifier.fillMaxSize().statusBarsPadding(),
        head = { PageBar("Коннектом", onBack = onBack) },
    ) {
        val ui = LocalBarInsets.current
        val list = spheres
        Box(Modifier.fillMaxSize().padding(top = ui.top)) {
            when {
                list == null -> CircularProgressIndicator(Modifier.align(Alignment.Center))
                list.isEmpty() -> EmptyState(
                    Icons.Outlined.Hub,
                    "Карта пуста",
                    error ?: "Память появится, когда ассистенты начнут работать на компьютере.",
                )
                // Connectome3dView is called as the condition and returns a Boolean, and false
                // falls through to the list in the same pass. Once onFailed stores a reason in
                // flat, the scene is no longer composed.
                flat == null && Connectome3dView(
                    spheres = list,
                    kinds = Connectome.Kind.entries.toSet(),
                    opened = emptySet(),
                    select = null,
                    focus = null,
                    onSelected = {},
                    onFocused = {},
                    onSphere = { key -> sessionOf[key]?.let { onDive(it, 0L) } },
                    onChoose = { s, id -> open(s, id) },
                    onClear = {},
                    clear = 0,
                    onFailed = { flat = it },
                    modifier = Modifier.fillMaxSize(),
                ) -> Unit
                else -> Column(
                    Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp)
                        .padding(bottom = 24.dp + ui.bottom),
                ) {
                    (flat ?: error)?.let { Notice(it, flat == null) }
                    list.forEach { s ->
                        Group(s.name, s.sub, Modifier.fillMaxWidth()) {
                            // Opens the chat at position 0; for a block sphere sessionOf has no
                            // entry, so the row does nothing.
                            NavRow(s.name, "Открыть чат") { sessionOf[s.key]?.let { onDive(it, 0L) } }
                            s.graph.engrams.forEach { e ->
                                RowDivider(inset = true)
                                NavRow(s.graph.nameOf(e.id, e.name, emptySet()), e.kind.one) { open(s, e.id) }
                            }
                        }
                    }
                }
            }
        }
    }
    // Dismissing clears card, which removes the sheet on the next recomposition.
    card?.let { (spot, id) -> EngramSheet(client, spot, id) { card = null } }
}
