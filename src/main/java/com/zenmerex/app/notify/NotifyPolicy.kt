package com.zenmerex.app.notify

import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.with

import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Notifications policy.
 *
 * One `mode` plus an explicit mute / always override per chat.
 * Permission requests get their own `permissionsAlways` switch, on by default: under `mode: mine`
 * they notify even on spawned chats. Muting a chat still silences it.
 *
 * Under `mode: mine`, a notification on a watched spawned chat may wait up to
 * [ASSISTANT_GRACE_MS] for the assistant's own reply (see [deferredToAssistant]).
 */
data class NotifyPolicy(
    val mode: Mode = Mode.Mine,
    val permissionsAlways: Boolean = true,
    val chats: Map<String, Chat> = emptyMap(),
) {
    enum class Mode(val id: String, val title: String, val subtitle: String, val short: String) {
        All("all", "Все чаты", "Как раньше: каждый чат, в том числе запущенные ассистентами", "Все чаты"),
        Mine("mine", "Мои чаты и ассистенты", "Чаты, которые начали вы, чаты ассистентов и «Люди». О поручениях сообщает сам ассистент", "Мои чаты"),
        None("none", "Ничего", "Уведомлений нет; бейджи и «Входящие» остаются", "Ничего"),
    }

    /** A per-chat override that beats the mode. */
    enum class Chat(val id: String) { Mute("mute"), Always("always") }

    /** What a notification is about; only [Request] is governed by [permissionsAlways]. */
    enum class Kind { Request, Other }

    /**
     * The per-chat override is checked before the mode. Always notifies even under mode None, and
     * Mute silences even a permission request.
     */
    fun allows(sessionId: String, kind: Kind, spawned: Boolean): Boolean {
        when (chats[sessionId]) {
            Chat.Always -> return true
            Chat.Mute -> return false
            null -> {}
        }
        // Under Mine, a chat that is not spawned always passes. A spawned one passes only for a
        // Request while permissionsAlways is on.
        return when (mode) {
            Mode.All -> true
            Mode.None -> false
            // Permissions are allowed through even on spawned chats -- see class doc.
            Mode.Mine -> !spawned || (kind == Kind.Request && permissionsAlways)
        }
    }

    /**
     * False for both Always and no override.
     */
    fun muted(sessionId: String): Boolean = chats[sessionId] == Chat.Mute

    /**
     * Should this notification wait for the assistant's own words instead of firing now?
     * Only for a spawned chat that is being watched, under `mode: mine`, with no per-chat override.
     */
    fun deferredToAssistant(sessionId: String, spawned: Boolean, watched: Boolean): Boolean =
        spawned && watched && mode == Mode.Mine && chats[sessionId] == null

    fun withMode(m: Mode): NotifyPolicy = copy(mode = m)
    /**
     * Passing null drops the override, so the chat follows the mode again.
     */
    fun withChat(sessionId: String, c: Chat?): NotifyPolicy =
        copy(chats = if (c == null) chats - sessionId else chats + (sessionId to c))

    /**
     * Override ids are written as plain strings, the same form that of() matches on.
     */
    fun toJson(): JsonObject = jsonOf(
        "v" to 1,
        "mode" to mode.id,
        "permissionsAlways" to permissionsAlways,
        "chats" to JsonObject(chats.mapValues { JsonPrimitive(it.value.id) }),
    )

    companion object {
        /** How long a waiting notification holds out for a verbal answer. */
        const val ASSISTANT_GRACE_MS: Long = 90_000

        const val SETTINGS_KEY = "homeagentNotifyV1"

        fun of(settings: JsonObject?): NotifyPolicy {
            // A missing or non-object entry yields all defaults: Mine, permissions on, and no
            // overrides.
            val obj = getObj(settings[SETTINGS_KEY]) ?: return NotifyPolicy()
            // An unknown or absent mode id falls back to Mine rather than failing.
            val mode = Mode.entries.find { it.id == getStr(obj["mode"]) } ?: Mode.Mine
            val permissionsAlways = getBool(obj["permissionsAlways"]) ?: true
            // Entries whose value is not "mute" or "always" are dropped, so a bad value acts as no
            // override.
            val chats = (getObj(obj["chats"]) ?: emptyMap<String, JsonElement>())
                .mapNotNull { (k, v) -> Chat.entries.find { it.id == getStr(v) }?.let { k to it } }
                .toMap()
            return NotifyPolicy(mode, permissionsAlways, chats)
        }

        fun into(settings: JsonObject, policy: NotifyPolicy): JsonObject =
            settings.with(SETTINGS_KEY, policy.toJson())
    }
}
