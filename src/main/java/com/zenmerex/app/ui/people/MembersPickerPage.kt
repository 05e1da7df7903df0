package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.focus.FocusRequester

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.assistants.TeamProfiles
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.assistants.TeamJoin
import com.zenmerex.app.ui.assistants.TeamPeer
import com.zenmerex.app.ui.assistants.TeamProfileSheet

import java.util.Locale

/**
 * Выбор участников группы одной страницей — для создания и для редактирования.
 */
@Composable
fun MembersPickerPage(
    client: HappierClient,
    title: String,
    f: GroupFriends,
    already: Set<String>,
    onBack: () -> Unit,
    done: Boolean,
    busy: Boolean = false,
    error: String? = null,
    onDone: (List<People.Person>, List<Assistants.Assistant>, List<Pair<Assistants.Assistant, TeamProfiles.Profile>>, Map<String, String>, Map<String, Int>) -> Unit,
    where: String? = "в новой группе",
    groupPeers: List<TeamPeer> = emptyList(),
    groupId: String? = null,
    initial: List<String> = emptyList(),
    assistantsOnly: Boolean = false,
    creation: NewGroupDraft? = null,
    onClose: (() -> Unit)? = null,
) {
    val scope = rememberCoroutineScope()
    // Черновик создания несёт свой выбор; без него выбор живёт только на этом экране.
    val selection = creation?.selection ?: remember { GroupMemberSelection(initial) }
    val ids = selection.ids
    val assistants = selection.assistants
    val query = selection.query
    val preparing = remember { mutableStateOf(false) }
    val prepareError = remember { mutableStateOf<String?>(null) }
    val confirmedGenerations = remember { mutableStateOf(emptyMap<String, Int>()) }
    // Actions stay blocked while the caller reports busy, and also while the bots' generations are
    // asked for.
    val working = busy || preparing.value
    val machines = client.machines.collectAsState()

    // In assistants-only mode people are dropped entirely, so chosen stays empty and only
    // assistants count toward the selection.
    val people = if (assistantsOnly) emptyList() else f.people.orEmpty()
    val byId = remember(people) { people.associateBy { it.id } }
    val ownById = remember(f.own) { f.own.associateBy { it.id } }
    val ownBySession = remember(f.own) { f.own.associateBy { it.assistant.session.id } }

    val haruspexes = creation != null

    // The selection's own assistants are checked before the own team. Ids found in neither are
    // silently skipped, and the order of ids is kept.
    val member = ids.mapNotNull { id ->
        (assistants[id] ?: ownById[id])?.let {
            withConnection(creation, ownBySession, it)
        }
    }
    // Keyed by session id, so two members sharing a session collapse into the last one.
    val backends = if (creation == null) emptyMap()
    else member.associateBy { it.assistant.session.id }

    // Люди — только те выбранные, кто не ассистент и не из своей команды.
    val chosen = ids.mapNotNull { id ->
        byId[id]?.takeUnless { id in assistants || id in ownById }
    }
    // People can only be picked here while a creation draft exists.
    val pickable = if (haruspexes) chosen.map { it.id }.toSet() else emptySet()
    // Ids that resolve to nothing are not counted.
    val selected = chosen.size + member.size
    // Строка поиска без регистра и без ведущей «@».
    val needle = query.trim().lowercase(Locale.ROOT).removePrefix("@")
    // Готово, когда кто-то выбран и каждый свой ассистент либо бот, либо в сети.
    val ready = selected > 0 && member.all { it.bot != null || online(machines, it) }

    val fieldFocus = remember { FocusRequester() }

    // Null means no profile sheet is shown. profiled grows by one per saved profile, in the order
    // of created.
    val created = remember { mutableStateOf<List<Assistants.Assistant>?>(null) }
    val profiled = remember {
        mutableStateOf<List<Pair<Assistants.Assistant, TeamProfiles.Profile>>>(emptyList())
    }
    // Анкеты созданных ассистентов показываются по одной, пока не заполнены все.
    created.value?.let { list ->
        list.getOrNull(profiled.value.size)?.let { current ->
            val team = groupPeers + chosen.map { TeamPeer(it.id, it.name) }
            // Свой бот этого ассистента выбран, но его машина не в сети.
            val dormant = member.any {
                // Matched by session id, because the sheet's assistant and the member wrapper are
                // different objects.
                it.assistant.session.id == current.session.id && it.bot != null &&
                    !online(machines, it)
            }
            // Dismissing clears created but keeps profiles already saved.
            TeamProfileSheet(
                client,
                current,
                null,
                where,
                TeamJoin(team, dormant) { profile ->
                    onAssistantProfile(current, list, profiled, created, member, onDone, chosen, confirmedGenerations, profile)
                },
            ) { created.value = null }
        }
    }

    CompositionLocalProvider(LocalPersonAvatars provides f.faces) {
        membersPickerPageContent(
            creation, ready, working, member, chosen, machines, onDone, groupId, scope, client, selected, title,
            onBack, onClose, selection, error, f, assistantsOnly, people, needle, backends, ownBySession, already,
            ids, pickable, ownById, fieldFocus, query, prepareError, created, confirmedGenerations, profiled, preparing,
            done,
        )
    }
}
