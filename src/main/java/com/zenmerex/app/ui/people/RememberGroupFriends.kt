/*
 * Builds a remembered GroupFriends for a Compose screen from the client's account settings,
 * sessions, avatars and current user, plus a friend list fetched once. The fetch stores either a
 * name-sorted list of Relation.Friend entries or an error text, and blocked ids are filtered out
 * on each recomposition. The final block pairs assistant sessions with friends by avatar key,
 * keeps only people not marked or owned as assistants, and merges assistant faces into the avatar
 * map.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.people.OwnAssistants
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.serialization.json.JsonObject

/** Друзья (без заблокированных) и наши ассистенты с их аватарами. */
@Composable
fun rememberGroupFriends(client: HappierClient): GroupFriends {
    val settings by client.accountSettings.collectAsState()
    val sessions by client.sessions.collectAsState()
    val avatars by client.avatars.collectAsState()
    val me by client.me.collectAsState()
    var friendsState by remember { mutableStateOf<List<People.Person>?>(null) }
    var loadError by remember { mutableStateOf<String?>(null) }
    // Keyed on Unit, so the fetch runs once while this stays composed; on failure friendsState
    // stays null and only loadError is set.
    LaunchedEffect(Unit) {
        runCatching { client.friends() }.onSuccess { list ->
            // Оставляем только друзей и упорядочиваем их.
            friendsState = list.filter { it.relation == People.Relation.Friend }.sortedBy { it.name }
        }.onFailure { loadError = ErrorText.of(it, "Друзья не загрузились") }
    }
    val blocked = remember(settings) { People.blocked(settings) }
    // Stays null while loading or after a failure, so people is null rather than empty.
    val friends = friendsState?.filter { it.id !in blocked }
    val error = loadError
    val settingsNow = settings
    val seenMap = sessions
    val avatarMap = avatars
    val myId = me?.id

    // myId is not read inside the block, but a change in it still rebuilds the result.
    return remember(friends, error, settingsNow, seenMap, avatarMap, myId) {
        // Наши ассистенты сопоставляются с друзьями по ключу аватара;
        // без найденного друга плитка получает id «assistant:<ключ>».
        val directory = client.peopleDirectory()
        val directoryKeys = directory.keyOf
        // Any id present as a key here drops out of humans, whatever its value.
        val markedOwn: Set<String> = (settingsNow?.get("homeagentMyAssistantsV1") as? JsonObject)
            ?.keys ?: emptySet()
        // Ключи аватаров наших ассистентов по id друга.
        val mineKeys = OwnAssistants.botKeys(settingsNow)
        val own = Assistants.list(seenMap.values, settingsNow).map { s ->
            val key = Assistants.avatarKey(s.session)
            val person = (friends ?: emptyList()).firstOrNull {
                // When both sides are null the equality passes, but key != null then fails, so a
                // session with no avatar key never gets a person.
                mineKeys[it.id] == key && key != null &&
                    People.isMyAssistant(settingsNow, it.id, key = directoryKeys[it.id])
            }
            // A key "k1" with no matching friend gives "assistant:k1"; a null key falls back to
            // the session id.
            OwnPick(person?.id ?: "assistant:${key ?: s.session.id}", s.name, person, s)
        }
        val humans = friends?.filter {
            it.id !in markedOwn && it.assistantOf == null
        }
        val assistantAvatarBy = own.associate {
            it.id to OwnAssistants.faceUrl(it.assistant.avatar)
        }
        GroupFriends(
            people = humans,
            failed = error,
            own = own,
            faces = avatarMap + assistantAvatarBy,
        )
    }
}
