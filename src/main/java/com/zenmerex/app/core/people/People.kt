/*
 * Parses server JSON for people, profiles and chat members, checks usernames and display names,
 * and builds or reads the JSON records that people chats store: chat metadata, messages, edits and
 * read receipts. Most functions are pure. The with* functions copy the account settings into a
 * LinkedHashMap, change one key and return a new JsonObject. Chat membership always comes from
 * metadata[META].members through members(), which isGroup, peerOf, chatName, visibleChats and
 * listedChats build on. Message rows pass through messages(), which strips bridge prefixes and
 * receipts, checks signatures when a key directory is given, and sorts by send time. Read-state
 * functions turn read events into seq numbers through each row's localId.
 */
package com.zenmerex.app.core.people

import com.zenmerex.app.core.games.tables.TableFriends
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.core.model.RawMessage
import com.zenmerex.app.core.model.Reactions
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.premium.Premium
import com.zenmerex.app.core.settings.AccountPins
import com.zenmerex.app.platform.codePointList
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.util.Locale

/**
 * People — люди, личные и групповые чаты и то, что в них движется:
 * разбор ответов сервера, метаданные чатов, записи сообщений и отметок
 * прочтения, локальные настройки (блокировки, скрытые чаты, избранное).
 */
object People {

    /**
     * Fallback name that chatName returns for a one-to-one chat when myId is null, because the
     * peer cannot be told apart from me.
     */
    const val PEER_UNKNOWN = "Собеседник"

    /** Что видно вместо имени удалённого аккаунта. */
    const val GONE_NAME = "Удалённый аккаунт"

    /** Подсказка о допустимых форматах фото. */
    const val PHOTO_FORMATS_HINT = "Выберите картинку JPEG или PNG"

    /** Название чата избранного. */
    const val SAVED_NAME = "Избранное"

    /** Значение `kind` в мете чата избранного. */
    const val SAVED_KIND = "saved"

    /** Ключ настроек с id чата избранного. */
    const val SAVED_KEY = "homeagentSavedChatV1"

    /**
     * Key used in two places: in session metadata (members, kind, team, chat) and in each message
     * record's meta (from, name, sentAt, signatures). isChat treats a session as a people chat
     * whenever this key is present.
     */
    const val META = "homeagentPeopleV1"

    /**
     * Field names inside a record's meta[META]. They hold the prefix the bridge puts before the
     * text, the forward source, the edit time, and the edit signature that editedRecord writes.
     */
    const val NAME_PREFIX = "namePrefix"
    const val FORWARDED_FROM = "forwardedFrom"
    const val EDITED_AT = "editedAt"
    const val EDIT_SIG = "editSig"

    /**
     * content.data.type of read events; readRecord writes it and isReadEvent matches on it.
     */
    const val READ_EVENT = "zenmerex-people-read"

    /** @username: 3–32 символа, латиница в нижнем регистре, цифры, «_» и «-». */
    private val USERNAME = Regex("^[a-z0-9_-]+$")

    /**
     * Кроме букв и цифр имя может держаться на числовых знаках и прочих
     * символах (иероглифы-символы, эмодзи).
     */
    private val MEANINGFUL_TYPES = setOf(
        Character.LETTER_NUMBER,
        Character.OTHER_NUMBER,
        Character.OTHER_SYMBOL,
    ).map { it.toInt() }.toSet()

    /**
     * The limit counts code points, not UTF-16 chars, so an emoji that takes a surrogate pair
     * counts once in nameProblem.
     */
    const val NAME_MAX = 64

    /**
     * Служебный хвост, который мост дописывает к своим сообщениям
     * (`"\n\n📓 в блокноте: 2"`, `"\n\n✓ передано лично"`). Срезается только
     * у сообщений с [NAME_PREFIX].
     */
    private val BRIDGE_RECEIPT =
        Regex("""\n\n(?:📓 в блокноте(?:: \d+)?|✓ передано лично|⏳ передаю лично)(?: · (?:✓ передано лично|⏳ передаю лично))?\s*$""")

    /** Заблокированные: id → имя. Ключи карточек — под [BLOCKED_KEYS_KEY]. */
    const val BLOCKED_KEY = "homeagentBlockedV1"
    /**
     * Map from card key to {"id", "name"}, written by withBlocked. isBlocked also checks a
     * member's card key against these keys, so a member whose id differs but whose key matches is
     * still blocked.
     */
    const val BLOCKED_KEYS_KEY = "homeagentBlockedKeysV1"

    /** Свои ассистенты: id → {"key", "at", "assistant", "claim"}. */
    const val MY_ASSISTANTS_KEY = "homeagentMyAssistantsV1"

    /**
     * content.data.type of the event claimFrom looks for. Such an event counts only if its by,
     * assistant and ownerKey fields match and its claim passes PeopleKeys.claimHolds.
     */
    const val CLAIM_EVENT = "zenmerex-assistant-claim"

    const val LINK_EVENT = "zenmerex-assistant-link"

    /** Роль ассистента в списке участников. */
    const val ROLE_ASSISTANT = "assistant"

    /**
     * Локальное скрытие чатов (сессия не удаляется):
     * id сессии → {"upTo": Long, "hidden": Boolean}. upTo — seq, до которого
     * чат скрыт. Запись без "hidden" считается скрытой.
     */
    const val DELETED_KEY = "homeagentDeletedChatsV1"

    /**
     * A missing id returns null, so callers can mapNotNull over a server list. A missing username
     * or firstName becomes "" while lastName stays null, which Person.name relies on when it joins
     * the parts. The status goes through Relation.of, so an unknown or absent status becomes None.
     * A blank assistantOf or description becomes null, so withoutBots keeps a person whose
     * assistantOf is blank.
     */
    fun parsePerson(e: JsonElement?): Person? {
        val id = e["id"].str ?: return null
        return Person(
            id = id,
            username = e["username"].str ?: "",
            firstName = e["firstName"].str ?: "",
            lastName = e["lastName"].str,
            relation = Relation.of(e["status"].str),
            contentPublicKey = e["contentPublicKey"].str,
            avatarUrl = e["avatar"]["url"].str,
            card = PeopleKeys.card(e),
            assistantOf = e["assistantOf"].str?.takeIf { it.isNotBlank() },
            description = e["description"].str?.takeIf { it.isNotBlank() },
            photos = photosOf(e["avatar"]),
            badges = Premium.badgesOf(e),
        )
    }

    /** Текущее фото и остальные из `avatar.photos`. */
    fun photosOf(avatar: JsonElement?): List<Photo> = buildList {
        // The current photo goes first, taken from avatar.url and avatar.id, so the list starts
        // with the same image as avatarUrl.
        avatar["url"].str?.let { add(Photo(avatar["id"].str, it)) }
        // Photos without a url are dropped. When photos is absent the loop adds nothing and the
        // list holds at most the current photo.
        for (p in avatar["photos"].arr ?: emptyList()) {
            p["url"].str?.let { add(Photo(p["id"].str, it)) }
        }
    }

    /** Адрес на localhost у сервера заменяется адресом самого сервера. */
    fun reachableUrl(url: String, serverUrl: String): String {
        val m = Regex("^https?://(localhost|127\\.0\\.0\\.1|0\\.0\\.0\\.0|\\[::1])(:\\d+)?(?=/)", RegexOption.IGNORE_CASE)
            .find(url) ?: return url
        // The kept tail starts with '/', and trimEnd drops the server's trailing slashes, so
        // exactly one slash joins them. For example, serverUrl "S/" with the url above gives
        // "S/img/1.png".
        return serverUrl.trimEnd('/') + url.substring(m.range.last + 1)
    }

    /**
     * Works like parsePerson, but a blank username becomes null and the name parts stay nullable.
     * It has no relation, keys or badges. Profile.name falls back to "Вы".
     */
    fun parseProfile(e: JsonElement?): Profile? {
        val id = e["id"].str ?: return null
        return Profile(
            id = id,
            username = e["username"].str?.takeIf { it.isNotBlank() },
            firstName = e["firstName"].str,
            lastName = e["lastName"].str,
            avatarUrl = e["avatar"]["url"].str,
            photos = photosOf(e["avatar"]),
        )
    }

    fun normalizeUsername(s: String): String = s.trim().removePrefix("@").lowercase(Locale.ROOT)

    fun usernameProblem(s: String): String? {
        val u = normalizeUsername(s)
        if (u.length < 3) return "Не короче трёх символов"
        if (u.length > 32) return "Не длиннее 32 символов"
        if (!USERNAME.matches(u)) return "Только латинские буквы, цифры, «_» и «-»"
        return null
    }

    /**
     * Collapses every run of whitespace, including newlines and tabs, into one space, so a name
     * typed over several lines becomes one line.
     */
    fun normalizeName(s: String): String = s.replace(Regex("\\s+"), " ").trim()

    /**
     * An empty name returns null, because the letter check runs only when n is not empty. A name
     * made only of punctuation such as "..." fails. A name made only of emoji passes, since emoji
     * have type OTHER_SYMBOL.
     */
    fun nameProblem(s: String): String? {
        val n = normalizeName(s)
        if (Character.codePointCount(n, 0, n.length) > NAME_MAX) return "Не длиннее 64 знаков"
        if (n.isNotEmpty() &&
            n.codePointList().none { Character.isLetterOrDigit(it) || Character.getType(it) in MEANINGFUL_TYPES }
        ) {
            return "Нужна хотя бы одна буква или цифра"
        }
        return null
    }

    /**
     * Turns a server reply to a name change into a message. The invalid-name code takes priority
     * over the status. A 404 without that code gets the "server cannot yet" text. Anything else
     * returns null, so the caller handles it.
     */
    fun nameError(status: Int, errorCode: String?): String? {
        if (errorCode == "invalid-name") {
            return "Имя не подходит: одной строкой, до 64 знаков, хотя бы одна буква или цифра"
        }
        if (status == 404) return "Сервер пока не умеет менять имя — это появится после его обновления"
        return null
    }

    /** Имя участника: своё имя для него из [names], затем имя, затем @username. */
    fun nameOf(peer: Member?, names: Map<String, String>): String? {
        // No peer means no name, and chatName then falls back to the session title.
        if (peer == null) return null
        // A blank custom name is skipped, so clearing a custom name brings back the server name.
        names[peer.id]?.takeIf { it.isNotBlank() }?.let { return it }
        // Returns null when the member has neither a name nor a username.
        return peer.name.takeIf { it.isNotBlank() } ?: peer.username.takeIf { it.isNotBlank() }
    }

    /**
     * Groups use groupTitle. One-to-one chats use the peer's name. If there is no peer, or the
     * peer has no name, the session title is used.
     */
    fun chatName(s: SessionInfo, myId: String?, names: Map<String, String>) = when {
        isGroup(s) -> groupTitle(s, myId, names)
        myId == null -> PEER_UNKNOWN
        else -> nameOf(peerOf(s, myId), names) ?: s.title
    }

    /**
     * A non-string value becomes "" through orEmpty, so its id still counts as blocked. A missing
     * or non-object entry gives an empty map.
     */
    fun blockedNames(settings: JsonObject?): Map<String, String> =
        ((settings[BLOCKED_KEY] as? JsonObject) ?: emptyMap())
            .mapValues { (_, v) -> v.str.orEmpty() }

    /**
     * Ids only; blocks by card key live in blockedKeys.
     */
    fun blocked(settings: JsonObject?): Set<String> = blockedNames(settings).keys

    /** Участник заблокирован по id или по ключу карточки. */
    fun isBlocked(m: Member, settings: JsonObject?): Boolean =
        m.id in blocked(settings) || m.key != null && m.key in blockedKeys(settings)

    fun blockedKeys(settings: JsonObject?): Set<String> =
        ((settings[BLOCKED_KEYS_KEY] as? JsonObject) ?: emptyMap()).keys

    /**
     * upTo is a message seq. hidden = false marks a chat that was brought back, but shownMessages
     * still cuts its messages at upTo.
     */
    data class Deleted(val upTo: Long, val hidden: Boolean)

    /**
     * Entries without a numeric upTo are dropped. hidden is true unless it is explicitly false, so
     * {"a": {"upTo": 5}} gives a → Deleted(5, true).
     */
    fun deleted(settings: JsonObject?): Map<String, Deleted> =
        ((settings[DELETED_KEY] as? JsonObject) ?: emptyMap())
            .mapNotNull { (id, v) ->
                v["upTo"].long?.let { id to Deleted(it, v["hidden"].bool != false) }
            }.toMap()

    /** Участник чата, как он записан в мете чата. */
    data class Member(
        val id: String,
        val username: String,
        val name: String,
        /** Карточка ключей участника, если она действительна. */
        val card: PeopleKeys.Card? = null,
        /** [ROLE_ASSISTANT] у ассистента. */
        val role: String? = null,
        /** Имя владельца ассистента. */
        val ownerName: String? = null,
        val lead: Boolean = false,
        /** Подпись владельца ассистента. */
        val link: Link? = null,
        /** Состояние проверки [link]. */
        val linkState: PeopleKeys.LinkState = PeopleKeys.LinkState.None,
        val admin: Boolean = false,
    ) {
        // Null when there is no card. members() keeps only valid cards, so a member with an
        // invalid card also has a null key.
        val key: String? get() = card?.key
        // Only the exact role string counts.
        val assistant: Boolean get() = role == ROLE_ASSISTANT
    }

    /** Подпись владельца, связывающая ассистента с ним. */
    data class Link(val owner: String, val sig: String, val claim: String? = null)

    /** Участники чата из его меты. */
    fun members(metadata: JsonObject?): List<Member> = buildList {
        /**
         * Entries without an id are skipped. The array order is kept, and peerOf relies on it when
         * it picks the first member who is not me.
         */
        metadata[META]["members"].arr?.forEach { m ->
            val id = m["id"].str ?: return@forEach
            // A link needs both owner and sig. With an owner but no sig, return@let null leaves
            // link null. The claim is optional.
            val link = m["link"]["owner"].str?.let { o ->
                Link(o, m["link"]["sig"].str ?: return@let null, m["link"]["claim"].str)
            }
            add(Member(
                id = id,
                username = m["username"].str.orEmpty(),
                name = m["name"].str.orEmpty(),
                card = PeopleKeys.card(m)?.takeIf { it.valid },
                role = m["role"].str,
                ownerName = m["ownerName"].str?.takeIf { it.isNotBlank() },
                lead = m["lead"].bool == true,
                link = link,
                admin = m["admin"].bool == true,
            ))
        }
    }

    /**
     * The only test is whether META is present; its contents are not checked.
     */
    fun isChat(s: SessionInfo): Boolean = s.metadata?.get(META) != null

    /** Избранное: чат из настроек, с kind = saved, мой и только со мной. */
    fun isSaved(s: SessionInfo, settings: JsonObject?): Boolean =
        s.id == savedChatId(settings)
            && s.metadata[META]["kind"].str == SAVED_KIND
            // Чужой чат с мусором в мете ничьим избранным не работает.
            && s.accessLevel == "owner" && members(s.metadata).size == 1

    /** Группа: kind = group, поле team или больше двух участников. */
    fun isGroup(metadata: JsonObject?): Boolean =
        metadata[META]["kind"].str == "group"
            || metadata[META]["team"] != null
            || members(metadata).size > 2

    /**
     * The same rules, applied to the session's metadata. A chat with no kind but three members
     * counts as a group.
     */
    fun isGroup(s: SessionInfo): Boolean = isGroup(s.metadata)

    /** Заголовок группы: имена участников, если заголовок не задан. */
    fun groupTitle(s: SessionInfo, myId: String?, names: Map<String, String>): String {
        // A non-blank summary text takes priority over member names.
        s.metadata["summary"]["text"].str?.takeIf { it.isNotBlank() }?.let { return it }
        val others = members(s.metadata)
            .filter { it.id != myId }
            .mapNotNull { nameOf(it, names) }
        // Example: members me, Ann and Bob give "Ann, Bob". With no named others the title is
        // "Группа".
        return others.joinToString(", ").ifBlank { "Группа" }
    }

    /** Подпись роли ассистента; у остальных — null. */
    fun roleLabel(m: Member): String? {
        // Only the exact assistant role gets a label. For example, Verified with ownerName "Ann"
        // gives "ассистент Ann", and Verified without an owner name gives plain "ассистент".
        if (m.role != ROLE_ASSISTANT) return null
        return when (m.linkState) {
            PeopleKeys.LinkState.Verified -> m.ownerName?.let { "ассистент $it" } ?: "ассистент"
            PeopleKeys.LinkState.Bad -> "ассистент · не подтверждено"
            PeopleKeys.LinkState.None -> "ассистент"
        }
    }

    /** Проставляет участникам состояние их подписи владельца. */
    fun withLinks(members: List<Member>, dir: PeopleKeys.Directory, rosterOk: Boolean): List<Member> =
        members.map {
            // The state is computed only when the roster is OK and a link exists; otherwise it is
            // None. So rosterOk = false resets every member to None, even if a state was set
            // earlier.
            it.copy(linkState = if (rosterOk && it.link != null) PeopleKeys.linkState(it, dir) else PeopleKeys.LinkState.None)
        }

    /** Самое свежее подтверждённое событие о том, что бот — мой ассистент. */
    fun claimFrom(rows: Collection<RawMessage>, botId: String, botCard: PeopleKeys.Card?, myKey: String?): String? {
        // Without the bot's card or my key there is nothing to match against, so the result is
        // null.
        if (botCard == null || myKey == null) return null
        // Rows are walked from the highest seq down, so the first match that holds is the
        // freshest. An event whose claim fails claimHolds is skipped, and older events are tried.
        for (r in rows.sortedByDescending { it.seq }) {
            val data = r.body["content"]["data"]
            val claim = if (r.body["content"]["type"].str == "event" &&
                data["type"].str == CLAIM_EVENT &&
                data["by"].str == botId &&
                data["assistant"].str == botCard.key &&
                data["ownerKey"].str == myKey
            ) {
                // Every field check has to pass before the claim itself is checked against the
                // bot's card and my key.
                data["claim"].str?.takeIf { PeopleKeys.claimHolds(it, botCard, myKey) }
            } else {
                null
            }
            if (claim != null) return claim
        }
        return null
    }

    /**
     * An entry counts only if its stored key equals the given key and it carries a claim. An entry
     * saved without a claim returns false.
     */
    fun isMyAssistant(settings: JsonObject?, personId: String, key: String?): Boolean {
        if (key == null) return false
        val e = (settings[MY_ASSISTANTS_KEY] as? JsonObject)?.get(personId) ?: return false
        return e["key"].str == key && e["claim"].str != null
    }

    fun withMyAssistant(
        settings: JsonObject,
        personId: String,
        key: String,
        now: Long = System.currentTimeMillis(),
        assistant: String? = null,
        claim: String? = null,
    ): JsonObject {
        // The whole map is copied, so the other entries keep their order and values.
        val all = LinkedHashMap((settings[MY_ASSISTANTS_KEY] as? JsonObject) ?: emptyMap())
        // Assistant and claim values that are not passed keep their stored ones. A call that only
        // refreshes the key therefore keeps an existing claim.
        val a = assistant ?: (all[personId] as? JsonObject)?.get("assistant").str
        val c = claim ?: (all[personId] as? JsonObject)?.get("claim").str
        // The entry is rebuilt from scratch, so any other fields it had are dropped, and "at" is
        // always overwritten with now.
        all[personId] = JsonObject(buildMap<String, JsonElement> {
            put("key", JsonPrimitive(key))
            put("at", JsonPrimitive(now))
            if (a != null) put("assistant", JsonPrimitive(a))
            if (c != null) put("claim", JsonPrimitive(c))
        })
        // Returns new settings in which only MY_ASSISTANTS_KEY is replaced.
        return LinkedHashMap(settings).apply { put(MY_ASSISTANTS_KEY, JsonObject(all)) }.let(::JsonObject)
    }

    /**
     * Null when there is no entry for the person or the entry has no claim.
     */
    fun myAssistantClaim(settings: JsonObject?, personId: String): String? =
        (settings[MY_ASSISTANTS_KEY] as? JsonObject)?.get(personId)?.let { it["claim"].str }

    /** Id бота, у которого записан ключ ассистента [assistant]. */
    fun myAssistantBot(settings: JsonObject?, assistant: String): String? =
        (settings[MY_ASSISTANTS_KEY] as? JsonObject)?.entries
            ?.firstOrNull { it.value["assistant"].str == assistant }?.key

    /** Своё имя для собеседника, если оно задано, иначе [written]. */
    fun chatNameNow(s: SessionInfo, myId: String?, names: Map<String, String>, written: String): String {
        // Only a custom name overrides the written name. For groups peerOf returns null, so
        // written is returned.
        if (myId != null) {
            peerOf(s, myId)?.let { p -> names[p.id]?.takeIf { it.isNotBlank() }?.let { return it } }
        }
        return written
    }

    /** Люди без ботов: без ассистентов и без моих ассистентов из настроек. */
    fun withoutBots(list: List<Person>, settings: JsonObject?): List<Person> {
        // Ids of my assistants saved in settings; null settings means there are none.
        val bots = (settings?.get(MY_ASSISTANTS_KEY) as? JsonObject)?.keys ?: emptySet()
        return list.filter { it.assistantOf == null && it.id !in bots }
    }

    /**
     * People whose relation is None or Rejected land in no list. Sorting by lowercased name and
     * then by id keeps the order stable when names are equal.
     */
    fun circle(list: List<Person>): Circle {
        val order = compareBy<Person> { it.name.lowercase() }.thenBy { it.id }
        return Circle(
            incoming = list.filter { it.relation == Relation.Pending }.sortedWith(order),
            friends = list.filter { it.relation == Relation.Friend }.sortedWith(order),
            outgoing = list.filter { it.relation == Relation.Requested }.sortedWith(order),
        )
    }

    /**
     * Only a valid card is carried over. Role, owner, link and flags keep their defaults.
     */
    fun member(p: Person): Member = Member(p.id, p.username, p.name, p.card?.takeIf { it.valid })

    /**
     * A null username becomes "", as Member requires.
     */
    fun member(p: Profile, card: PeopleKeys.Card? = null): Member =
        Member(p.id, p.username ?: "", p.name, card?.takeIf { it.valid })

    /** Мета нового личного чата с [peer]. */
    fun chatMetadata(me: Member, peer: Member, now: Long = System.currentTimeMillis()): JsonObject =
        jsonOf(
            "flavor" to "people",
            META to JsonObject(buildMap<String, JsonElement> {
                // Format version of this people block.
                put("v", JsonPrimitive(1))
                // A chat id is written only when both members have card keys; otherwise the field
                // is left out.
                val chat = me.key?.let { mine -> peer.key?.let { PeopleKeys.pairChatId(mine, it) } }
                if (chat != null) put("chat", JsonPrimitive(chat))
                // Members are written in the order me, then peer.
                put("members", JsonArray(listOf(me, peer).map { memberJson(it) }))
            }),
            "summary" to jsonOf("text" to peer.name, "updatedAt" to now),
        )

    /**
     * Writes the fields members() reads back, with the card as key, ck and cks. Optional fields
     * are written only when set, and false flags are left out, which members() reads back as
     * false.
     */
    fun memberJson(m: Member): JsonObject = JsonObject(buildMap<String, JsonElement> {
        put("id", JsonPrimitive(m.id))
        put("username", JsonPrimitive(m.username))
        put("name", JsonPrimitive(m.name))
        m.card?.let {
            put("key", JsonPrimitive(it.key))
            put("ck", JsonPrimitive(it.contentKey))
            put("cks", JsonPrimitive(it.contentKeySig))
        }
        m.role?.let { put("role", JsonPrimitive(it)) }
        m.ownerName?.let { put("ownerName", JsonPrimitive(it)) }
        if (m.lead) put("lead", JsonPrimitive(true))
        if (m.admin) put("admin", JsonPrimitive(true))
        // Written under the owner, sig and claim names that members() reads.
        m.link?.let { link ->
            put("link", JsonObject(buildMap<String, JsonElement> {
                put("owner", JsonPrimitive(link.owner))
                put("sig", JsonPrimitive(link.sig))
                link.claim?.let { put("claim", JsonPrimitive(it)) }
            }))
        }
    })

    /** Тег личного чата — одинаковый у обоих собеседников. */
    fun chatTag(myId: String, peerId: String): String =
        "zenmerex-people-" + listOf(myId, peerId).sorted().joinToString("-")

    /**
     * Null until withSavedChat has stored an id.
     */
    fun savedChatId(settings: JsonObject?): String? = settings[SAVED_KEY]["id"].str

    /**
     * Replaces the whole SAVED_KEY object, so any other fields in it are dropped.
     */
    fun withSavedChat(settings: JsonObject, sessionId: String): JsonObject =
        LinkedHashMap(settings).apply { put(SAVED_KEY, jsonOf("id" to sessionId)) }.let(::JsonObject)

    /**
     * A tag per account, unlike chatTag, which is shared by both people in a chat.
     */
    fun savedTag(myId: String): String = "zenmerex-people-saved-$myId"

    fun savedMetadata(me: Member, now: Long = System.currentTimeMillis()): JsonObject =
        jsonOf(
            "flavor" to "people",
            META to JsonObject(buildMap<String, JsonElement> {
                put("v", JsonPrimitive(1))
                put("kind", JsonPrimitive(SAVED_KIND))
                me.key?.let { put("chat", JsonPrimitive(PeopleKeys.pairChatId(it, it))) }
                put("members", JsonArray(listOf(memberJson(me))))
            }),
            "summary" to jsonOf("text" to SAVED_NAME, "updatedAt" to now),
        )

    /**
     * Returns the first match in the collection's order. An archived saved chat is ignored.
     */
    fun savedChat(sessions: Collection<SessionInfo>, settings: JsonObject?): SessionInfo? =
        sessions.firstOrNull { isChat(it) && isSaved(it, settings) && it.archivedAt == null }

    /** Собеседник в личном чате; у группы — null. */
    fun peerOf(s: SessionInfo, myId: String?): Member? {
        // Groups return null before myId is checked. chatName handles groups before it ever gets
        // here.
        if (isGroup(s)) return null
        if (myId == null) return null
        return members(s.metadata).firstOrNull { it.id != myId }
    }

    /** Чаты, которые видны: не скрытые и без заблокированных участников. */
    fun visibleChats(sessions: Collection<SessionInfo>, settings: JsonObject?): List<SessionInfo> {
        // Read once, so each chat is looked up in the map instead of parsing settings again.
        val deleted = deleted(settings)
        return chats(sessions).filter { s ->
            val d = deleted[s.id]
            // Only an entry with hidden = true hides the chat; a brought-back entry shows it
            // again.
            val hidden = d != null && d.hidden
            // One blocked member hides the whole chat, groups included.
            !hidden && members(s.metadata).none { isBlocked(it, settings) }
        }
    }

    /**
     * Чаты для списка: избранное первым, затем закреплённые по порядку
     * закрепления, затем по свежести.
     */
    fun listedChats(sessions: Collection<SessionInfo>, settings: JsonObject?, myId: String? = null): List<SessionInfo> {
        // Чаты со своими ассистентами в список не попадают.
        val ownBots = OwnAssistants.botKeys(settings).keys
        // Maps each pinned id to its position. For example, keys [b, a] give b → 0 and a → 1;
        // unpinned chats get Int.MAX_VALUE and sort after every pinned one.
        val order = pins.keys(settings).withIndex().associate { (i, k) -> k to i }
        // Sort keys: !isSaved puts the saved chat first because false sorts before true, then pin
        // order, then newest activity, with id as the final tiebreak.
        return visibleChats(sessions, settings)
            .filter { !OwnAssistants.isOwnChat(it, ownBots, myId) }
            .sortedWith(
            compareBy<SessionInfo> { !isSaved(it, settings) }
                .thenBy { order[it.id] ?: Int.MAX_VALUE }
                .thenByDescending { it.lastActivityAt }
                .thenBy { it.id },
        )
    }

    /** Закрепление чатов, своё у каждого аккаунта. */
    val pins = AccountPins("homeagentPeoplePinsV1")

    fun withBlocked(settings: JsonObject, id: String, on: Boolean, name: String = "", key: String? = null): JsonObject {
        // A copy, so the caller's settings stay unchanged.
        val m = LinkedHashMap(blockedNames(settings))
        // Unblocking an id that is not present changes nothing.
        if (on) m[id] = name else m.remove(id)
        // Ключ карточки блокируется вместе с id, снимается — по id или по ключу.
        val mk = LinkedHashMap((settings[BLOCKED_KEYS_KEY] as? JsonObject) ?: emptyMap())
        // On block, the key entry is stored only when a key is known.
        if (on) {
            if (key != null) mk[key] = jsonOf("id" to id, "name" to name)
        } else {
            // On unblock, entries are removed if they point at this id or carry the given key.
            mk.entries.removeAll { it.value["id"].str == id || it.key == key }
        }
        return LinkedHashMap(settings).apply {
            put(BLOCKED_KEY, JsonObject(m.mapValues { (_, v) -> JsonPrimitive(v) }))
            // The keys map is written when it is non-empty or already present. An empty map
            // therefore stays after the last unblock, and settings that never had keys don't gain
            // an empty one.
            if (mk.isNotEmpty() || containsKey(BLOCKED_KEYS_KEY)) put(BLOCKED_KEYS_KEY, JsonObject(mk))
        }.let(::JsonObject)
    }

    /** Скрывает чат до [upTo] и снимает с него закрепление. */
    fun withDeleted(settings: JsonObject, sessionId: String, upTo: Long): JsonObject =
        withDeletedEntry(pins.withPinned(settings, sessionId, false), sessionId, Deleted(upTo, hidden = true))

    /** Возвращает скрытый чат, если его отметка всё ещё [upTo]. */
    fun withBroughtBack(settings: JsonObject, sessionId: String, upTo: Long): JsonObject =
        deleted(settings)[sessionId]?.takeIf { it.upTo == upTo }?.let {
            // The entry changes only if upTo still matches. A chat hidden again at a later seq is
            // left hidden and settings are returned unchanged.
            withDeletedEntry(settings, sessionId, it.copy(hidden = false))
        } ?: settings

    /**
     * Overwrites just this session's entry and keeps the others.
     */
    private fun withDeletedEntry(settings: JsonObject, sessionId: String, d: Deleted): JsonObject {
        val m = LinkedHashMap((settings[DELETED_KEY] as? JsonObject) ?: emptyMap())
        m[sessionId] = jsonOf("upTo" to d.upTo, "hidden" to d.hidden)
        return (LinkedHashMap(settings).also { it[DELETED_KEY] = JsonObject(m) }).let(::JsonObject)
    }

    /** Есть сообщения новее отметки скрытия. */
    fun bringsBack(rows: Collection<RawMessage>, deletedUpTo: Long): Boolean =
        messages(rows, null).any { it.seq > deletedUpTo }

    /** В открытом чате показываем только то, что после отметки скрытия. */
    fun shownMessages(messages: List<Message>, sessionId: String, settings: JsonObject?): List<Message> {
        // upTo applies whether the chat is hidden or not, so a brought-back chat still hides the
        // messages from before the cut.
        val after = deleted(settings)[sessionId]?.upTo
        return if (after != null) messages.filter { it.seq > after } else messages
    }

    /** Обычное сообщение с текстом (реакции и прочие служебные события — нет). */
    fun isMessage(r: RawMessage): Boolean =
        r.body["content"]["text"].str != null

    /**
     * at is the send time, from meta sentAt or else the row's createdAt; seq is the server order,
     * which the read and hide marks compare against.
     */
    data class Message(
        val id: String,
        val seq: Long,
        val localId: String?,
        val fromId: String?,
        val fromName: String?,
        val text: String,
        val at: Long,
        /** Моё сообщение. */
        val mine: Boolean,
        /** Ответ на сообщение. */
        val replyTo: ReplyRef? = null,
        /** Вложения. */
        val files: List<PeopleFiles.Ref> = emptyList(),
        /** Текст — заглушка для вложений без подписи. */
        val placeholder: Boolean = false,
        /** Результат проверки подписи автора. */
        val trust: PeopleKeys.Trust = PeopleKeys.Trust.Unsigned,
        /** Источник плашки «переслано». */
        val forwardedFrom: String? = null,
        val editedAt: Long? = null,
        val notice: JsonObject? = null,
        /** Приглашение за стол. */
        val tableInvite: TableFriends.Invite? = null,
    ) {
        /** Подпись под вложением — пустая у заглушки, иначе текст как есть. */
        val caption: String get() = if (placeholder) "" else text

        /** Править можно только своё, не пересланное и подписанное. */
        val editable: Boolean get() = mine && forwardedFrom == null && trust == PeopleKeys.Trust.Verified

        /** Правка, которой можно доверять. */
        val editedShown: Long? get() = editedAt?.takeIf { trust == PeopleKeys.Trust.Verified }
    }

    /** Чаты людей без архивных. */
    fun chats(sessions: Collection<SessionInfo>): List<SessionInfo> =
        sessions.filter { isChat(it) && it.archivedAt == null }
            .sortedWith(compareByDescending<SessionInfo> { it.lastActivityAt }.thenBy { it.id })

    /** Личный чат с человеком; из нескольких — последний по порядку. */
    fun chatWith(sessions: Collection<SessionInfo>, peerId: String): SessionInfo? =
        sessions.filter { s ->
            isChat(s) && !isGroup(s) && s.archivedAt == null &&
                members(s.metadata).any { it.id == peerId }
        }.maxWithOrNull(compareBy<SessionInfo> { it.lastActivityAt }.thenBy { it.id })

    /** Сообщения с текстом из потока записей; служебные события пропускаются. */
    fun messages(
        rows: Collection<RawMessage>,
        myId: String?,
        /** Каталог ключей для проверки подписи; без него — Unsigned. */
        dir: PeopleKeys.Directory? = null,
        chat: String? = null,
    ): List<Message> =
        rows.mapNotNull { r ->
            val record = r.body ?: return@mapNotNull null
            // The text comes from content.text, or from content itself when it is a plain string.
            // Rows with neither are skipped, so events drop out.
            val raw = (record["content"]["text"].str ?: record["content"].str)
                ?: return@mapNotNull null
            // Missing for records not written by messageRecord, which leaves from and name null.
            val meta = record["meta"][META].obj
            val from = meta["from"].str
            val files = PeopleFiles.parse(record["meta"])
            // Префикс имени, который мост ставит перед текстом.
            val prefix = meta[NAME_PREFIX].str?.takeIf { it.isNotEmpty() }
            // The prefix is removed only when the text really starts with it. For example, prefix
            // "Ann: " and raw "Ann: hi" give "hi".
            val stripped = prefix?.let { if (raw.startsWith(it)) raw.removePrefix(it) else raw } ?: raw
            // Квитанция моста не часть ответа.
            val text = if (prefix == null) stripped else stripped.replace(BRIDGE_RECEIPT, "")
            // sentAt is preferred over createdAt, so the order follows the sender's clock.
            val at = meta["sentAt"].long ?: r.createdAt
            // False when myId is null or the sender is unknown.
            val mine = from != null && from == myId
            // Without a directory the trust stays Unsigned. The final sort is by at, then seq.
            Message(
                r.id, r.seq, r.localId, from, meta["name"].str, text, at, mine,
                replyTo = Replies.parse(record["meta"]),
                files = files,
                placeholder = files.isNotEmpty() && PeopleFiles.isPlaceholder(record["meta"]),
                trust = dir?.let { PeopleKeys.trust(r, it, chat) } ?: PeopleKeys.Trust.Unsigned,
                forwardedFrom = meta[FORWARDED_FROM].str?.takeIf { it.isNotBlank() },
                editedAt = meta[EDITED_AT].long,
                notice = meta["notice"].obj,
                tableInvite = TableFriends.Invite.from(record["meta"]["zenmerexTableInvite"]),
            )
        }.sortedWith(compareBy<Message> { it.at }.thenBy { it.seq })

    /**
     * Последнее, что пришло от собеседника: его сообщение или реакция на моё
     * сообщение (строкой для списка). null, если последним было моё.
     */
    fun latestFromFriend(rows: Collection<RawMessage>, myId: String?, group: Boolean = false): Message? {
        // Only reactions on text messages are collected.
        val reactionsOn: (RawMessage) -> Boolean = ::isMessage
        // A null myId is replaced with "", so no reaction is treated as mine.
        val summary = Reactions.collect(rows, myId ?: "", reactionsOn)
        // Ids of my own messages, used to pick out reactions to me.
        val mine = messages(rows, myId).filter { it.mine }.map { it.id }.toSet()
        val mineByKey = HashMap<String, String>() // ключ реакции — сообщение
        // Ids of all loaded rows, used to tell whether a reaction's target is present.
        val liveIds = rows.map { it.id }.toSet()
        // A target is kept if it is my message. In a one-to-one chat it is also kept when the
        // target is not among the rows.
        for ((targetId, list) in summary) {
            if (targetId !in mine && (group || targetId in liveIds)) continue
            // Only other people's reactions are mapped. r.key is compared with row ids below, so
            // it maps a reaction row to its target.
            for (r in list) if (!r.mine) mineByKey[r.key] = targetId
        }
        // The candidates are reactions counted above, my own reactions, and any text row; the one
        // with the highest seq wins.
        val latest = rows.filter {
            (Reactions.isReaction(it.body) && (it.id in mineByKey || it.body["content"]["data"]["by"].str == myId)) ||
                it.body["content"]["text"].str != null
        }.maxByOrNull { it.seq } ?: return null

        // A winning reaction becomes a one-line summary message and is not parsed as a text.
        if (Reactions.isReaction(latest.body)) {
            val data = latest.body["content"]["data"]
            val by = data["by"].str ?: return null
            // If the newest item is my own reaction, nothing is shown (null).
            if (by == myId) return null // реакция своя — замену не показываю
            val emoji = data["emoji"].str?.takeIf { it.isNotBlank() } ?: return null
            // The target can be missing from the rows, in which case Reactions.line gets null.
            val targetId = mineByKey[latest.id]
            return Message(
                latest.id, latest.seq, latest.localId, by, data["name"].str,
                Reactions.line(emoji, rows.firstOrNull { it.id == targetId }), latest.createdAt, mine = false,
            )
        }
        // A text row goes through messages() so the prefix and receipt are stripped; null if it is
        // mine.
        return messages(listOf(latest), myId).lastOrNull()?.takeIf { !it.mine }
    }

    /** Данные для подписи записи: чат, локальный id записи и ключ подписи. */
    class Signing(val chat: String, val localId: String, val signer: PeopleKeys.Signer)

    /** Отметка прочитанного: [by] дочитал до [upToSeq] (и [upToLocalId]). */
    fun readRecord(
        by: String, upToSeq: Long, id: String, upToLocalId: String? = null,
        signing: Signing? = null,
    ): JsonObject =
        jsonOf(
            "role" to "agent",
            "content" to jsonOf(
                "id" to id,
                "type" to "event",
                "data" to JsonObject(buildMap<String, JsonElement> {
                    put("type", JsonPrimitive(READ_EVENT))
                    /**
                     * Format version of the read event.
                     */
                    put("v", JsonPrimitive(1))
                    put("by", JsonPrimitive(by))
                    /**
                     * upToSeq is always written, so readers who cannot resolve the local id still
                     * have a seq.
                     */
                    put("upToSeq", JsonPrimitive(upToSeq))
                    if (upToLocalId != null) put("upToLocalId", JsonPrimitive(upToLocalId))
                    /**
                     * The record is signed only when both a signing and upToLocalId exist. The
                     * signed text ties together the chat, this record's localId, the signer's key
                     * and upToLocalId.
                     */
                    if (signing != null && upToLocalId != null) {
                        // If signing throws, byKey, chat and sig are left out, and the unsigned
                        // record is still returned.
                        runCatching {
                            signing.signer.sign(
                                PeopleKeys.readText(signing.chat, signing.localId, signing.signer.key, upToLocalId),
                            )
                        }.getOrNull()?.let {
                            put("byKey", JsonPrimitive(signing.signer.key))
                            put("chat", JsonPrimitive(signing.chat))
                            put("sig", JsonPrimitive(it))
                        }
                    }
                }),
            ),
        )

    /**
     * Both the content type and the data type must match.
     */
    fun isReadEvent(body: JsonElement?): Boolean =
        body["content"]["type"].str == "event" && body["content"]["data"]["type"].str == READ_EVENT

    /** До какого seq дочитано: по upToLocalId, если сообщение уже есть, иначе upToSeq. */
    private fun readSeq(r: RawMessage, seqOf: Map<String, Long>): Long {
        val d = r.body["content"]["data"]
        // The local id wins when its message is among the rows. For example, upToLocalId "L7" on a
        // row with seq 42 gives 42 even if upToSeq says 40.
        d["upToLocalId"].str?.let { seqOf[it] }?.let { return it }
        // Falls back to upToSeq, then to 0 when that is missing too.
        return d["upToSeq"].long ?: 0L
    }

    /**
     * Rows without a localId are skipped; if two rows share a localId, toMap keeps the later one.
     */
    private fun seqByLocalId(rows: Collection<RawMessage>): Map<String, Long> =
        rows.mapNotNull { r -> r.localId?.let { it to r.seq } }.toMap()

    /** When [by] first read up to [seq]: the earliest read event covering [seq].
     *  [accept] filters the events. */
    fun readAt(rows: Collection<RawMessage>, by: String, seq: Long, accept: (RawMessage) -> Boolean = { true }): Long? {
        // Built once, then used by readSeq for every event.
        val seqByLocal = seqByLocalId(rows)
        // Takes events by this reader that pass accept and reach seq, and returns the earliest
        // createdAt; null if none match.
        return rows.filter { r ->
            isReadEvent(r.body) && r.body["content"]["data"]["by"].str == by && accept(r) &&
                readSeq(r, seqByLocal) >= seq
        }
            .minOfOrNull { it.createdAt } // earliest point read reached [seq]
    }

    /** Highest seq [by] confirmed with `read` events (not sends). [accept] filters the events. */
    fun readUpTo(rows: Collection<RawMessage>, by: String, accept: (RawMessage) -> Boolean = { true }): Long {
        // Returns 0 when there are no matching events.
        val seqByLocal = seqByLocalId(rows)
        return rows.filter { r ->
            isReadEvent(r.body) && r.body["content"]["data"]["by"].str == by && accept(r)
        }
            .maxOfOrNull { readSeq(it, seqByLocal) } ?: 0L
    }

    /** Highest seq I have seen: my own read events or my latest sent message. */
    fun myReadSeq(rows: Collection<RawMessage>, me: String): Long {
        // Only read events go in here; sent messages are added next.
        val read = readUpTo(rows, me)
        // Sending a message counts as having seen up to its seq.
        val sent = messages(rows, me).filter { it.mine }.maxOfOrNull { it.seq } ?: 0L
        // Example: read up to 10 and last sent at 12 gives 12.
        return maxOf(read, sent)
    }

    /** Highest seq anyone but [myId] confirmed with a read event. */
    fun readByOthers(rows: Collection<RawMessage>, myId: String?, accept: (RawMessage) -> Boolean = { true }): Long {
        // With myId null every read event counts, mine included.
        val seqByLocal = seqByLocalId(rows)
        return rows.filter { r ->
            isReadEvent(r.body) && r.body["content"]["data"]["by"].str != myId && accept(r)
        }
            .maxOfOrNull { readSeq(it, seqByLocal) } ?: 0L
    }

    /** Строка превью чата по последнему сообщению. */
    fun preview(rows: Collection<RawMessage>, myId: String?): String? =
        messages(rows, myId).lastOrNull()?.let {
            (if (it.mine) "Вы: " else "") +
                (MessagePresentation.preview(it.caption, 120) ?: it.text.lineSequence().first().take(120))
        }

    /** Запись сообщения от [from]; с [signing] — ещё и подписанная. */
    fun messageRecord(
        from: Member,
        text: String,
        now: Long = System.currentTimeMillis(),
        replyTo: ReplyRef? = null,
        files: List<PeopleFiles.Ref> = emptyList(),
        /** null — без подписи. */
        signing: Signing? = null,
        /** Источник плашки «переслано»; пустое имя не записывается. */
        forwardedFrom: String? = null,
        /** Дополнительные поля меты. */
        extra: Map<String, JsonElement> = emptyMap(),
    ): JsonObject {
        // У записи из одних файлов текст — заглушка.
        val line = text.ifBlank { PeopleFiles.placeholderText(files) }
        // Every message is a user record whose content type is text.
        return jsonOf(
            "role" to "user",
            "content" to jsonOf("type" to "text", "text" to line),
            "meta" to JsonObject(buildMap<String, JsonElement> {
                // Marks where the record came from.
                put("sentFrom", JsonPrimitive("zenmerex"))
                put(META, JsonObject(buildMap<String, JsonElement> {
                    put("v", JsonPrimitive(1))
                    // from and sentAt are what messages() later reads as fromId and at.
                    put("from", JsonPrimitive(from.id))
                    put("name", JsonPrimitive(from.name))
                    put("sentAt", JsonPrimitive(now))
                    // A blank forward source is not written; anything longer than 120 chars is cut
                    // to 120.
                    forwardedFrom?.takeIf { it.isNotBlank() }?.let { put(FORWARDED_FROM, JsonPrimitive(it.take(120))) }
                    // Подпись добавляется, только если подписать удалось.
                    if (signing != null) {
                        // The signature covers the chat, the localId, the signer's key, the time,
                        // the line (the placeholder when the text is blank), the reply's localId
                        // and the files. If it fails, the record stays unsigned.
                        runCatching {
                            signing.signer.sign(
                                PeopleKeys.messageText(
                                    signing.chat, signing.localId, signing.signer.key, now, line,
                                    replyTo?.localId, files,
                                ),
                            )
                        }.getOrNull()?.let {
                            put("chat", JsonPrimitive(signing.chat))
                            put("fromKey", JsonPrimitive(signing.signer.key))
                            put("sig", JsonPrimitive(it))
                        }
                    }
                }))
                // The reply reference is stored beside META, not inside it.
                if (replyTo != null) put("homeagentReplyToV1", Replies.meta(replyTo))
                // The placeholder flag follows whether the typed text was blank.
                if (files.isNotEmpty()) put("homeagentFilesV1", PeopleFiles.meta(files, text.isBlank()))
                // extra goes in last, so its keys overwrite any fields written above.
                putAll(extra)
            }),
        )
    }

    /** Правка сообщения: новый текст, время правки и, с [signing], новые подписи. */
    fun editedRecord(original: JsonObject, text: String, editedAt: Long, signing: Signing? = null): JsonObject {
        // Missing parts become empty objects, so edits work on minimal records.
        val meta = original["meta"].obj ?: JsonObject(emptyMap())
        val files = PeopleFiles.parse(meta)
        // A blank new text becomes the files placeholder, as in messageRecord.
        val body = text.ifBlank { PeopleFiles.placeholderText(files) }
        val person = meta[META].obj ?: JsonObject(emptyMap())
        // The original sentAt is kept, so the new base signature covers the same time. It falls
        // back to editedAt when sentAt is absent.
        val sentAt = person["sentAt"].long ?: editedAt
        // Other content fields are kept; only type and text are replaced.
        val content = LinkedHashMap(original["content"].obj ?: JsonObject(emptyMap())).also {
            it["type"] = JsonPrimitive("text")
            it["text"] = JsonPrimitive(body)
        }
        val nextPerson = LinkedHashMap(person).also {
            // The old signatures are removed first. An edit without signing, or whose signing
            // fails, therefore keeps no sig or editSig from the earlier text.
            for (k in listOf("chat", "fromKey", "sig", EDIT_SIG)) it.remove(k)
            it[EDITED_AT] = JsonPrimitive(editedAt)
            // Both signatures come from one runCatching, so either both are written or neither.
            // The base one covers the message text; the edit one also covers editedAt.
            if (signing != null) runCatching {
                val replyTo = Replies.parse(meta)?.localId
                val text = PeopleKeys.messageText(signing.chat, signing.localId, signing.signer.key, sentAt, body, replyTo, files)
                val edit = PeopleKeys.editedText(signing.chat, signing.localId, signing.signer.key, sentAt, body, replyTo, files, editedAt)
                signing.signer.sign(text) to signing.signer.sign(edit)
            }.getOrNull()?.let { (base, edit) ->
                it["chat"] = JsonPrimitive(signing.chat)
                it["fromKey"] = JsonPrimitive(signing.signer.key)
                it["sig"] = JsonPrimitive(base)
                it[EDIT_SIG] = JsonPrimitive(edit)
            }
        }
        val nextMeta = LinkedHashMap(meta).also { m ->
            m[META] = JsonObject(nextPerson)
            // The placeholder flag is recomputed from the new text.
            val files = meta["homeagentFilesV1"].obj?.let(::LinkedHashMap)
            if (files != null) {
                files["placeholder"] = JsonPrimitive(text.isBlank())
                m["homeagentFilesV1"] = JsonObject(files)
            }
        }
        // Other top-level fields of the original record are kept.
        return LinkedHashMap(original).also {
            it["content"] = JsonObject(content)
            it["meta"] = JsonObject(nextMeta)
        }.let(::JsonObject)
    }

    /**
     * Friend lists split by relation, as circle() builds them.
     */
    data class Circle(
        /** Входящие заявки. */
        val incoming: List<Person>,
        val friends: List<Person>,
        /** Исходящие заявки. */
        val outgoing: List<Person>,
    ) {
        /**
         * True only when all three lists are empty.
         */
        fun isEmpty(): Boolean = incoming.isEmpty() && friends.isEmpty() && outgoing.isEmpty()
    }

    /**
     * A person as the server returns them, with the local relation to me.
     */
    data class Person(
        val id: String,
        val username: String,
        val firstName: String,
        val lastName: String?,
        val relation: Relation,
        val contentPublicKey: String?,
        val avatarUrl: String? = null,
        val card: PeopleKeys.Card? = null,
        /** Чей это ассистент. */
        val assistantOf: String? = null,
        val description: String? = null,
        val photos: List<Photo> = emptyList(),
        val badges: List<String> = emptyList(),
    ) {
        /**
         * Null when there is no card.
         */
        val key: String? get() = card?.key

        /**
         * Example: firstName "Ann" and lastName " " give "Ann". With both blank and username "ann"
         * it gives "ann". With all blank it gives "Без имени".
         */
        val name: String
            get() = listOfNotNull(firstName.takeIf { it.isNotBlank() }, lastName?.takeIf { it.isNotBlank() })
                .joinToString(" ")
                .ifBlank { username.ifBlank { "Без имени" } }

        /**
         * Null for a blank username; otherwise the name with "@" in front.
         */
        val handle: String? get() = username.takeIf { it.isNotBlank() }?.let { "@$it" }
    }

    /**
     * id can be null when the server omits it.
     */
    data class Photo(val id: String?, val url: String)

    /** Свой профиль. */
    data class Profile(
        val id: String,
        val username: String?,
        val firstName: String?,
        val lastName: String?,
        val avatarUrl: String? = null,
        val photos: List<Photo> = emptyList(),
    ) {
        /**
         * Blank parts are skipped; with no name and no username the result is "Вы".
         */
        val name: String
            get() = listOfNotNull(firstName?.takeIf { it.isNotBlank() }, lastName?.takeIf { it.isNotBlank() })
                .joinToString(" ")
                .ifBlank { username?.takeIf { it.isNotBlank() } ?: "Вы" }
    }

    /**
     * Relation to me, parsed from the server's status string.
     */
    enum class Relation {
        None,
        Requested,
        Pending,
        Friend,
        Rejected;

        companion object {
            /**
             * Any unrecognized or null status becomes None.
             */
            fun of(s: String?): Relation = when (s) {
                "friend" -> Friend
                "pending" -> Pending
                "rejected" -> Rejected
                "requested" -> Requested
                else -> None
            }
        }
    }
}
