package com.zenmerex.app.core.push

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.lock.AppLock
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.notify.NotifyCategory
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Folds the sessions into the push book the relay reads: one entry per chat that carries an AES key,
 * together with the server, its bearer token and the current user. Pure inputs in, JsonObject out.
 */
object PushBook {

    /** One chat as the relay sees it: everything it needs to decrypt and to group. */
    data class Chat(
        val id: String,
        val key: ByteArray,
        val title: String,
        val section: NotifyCategory,
        /** Whether the notification may show a preview of the message. */
        val preview: Boolean,
        /** Whether the phone plays its tone on a buffered arrival. */
        val sound: Boolean = true,
        /** The chat's photo as a string, if any. */
        val avatar: String? = null,
    )

    /**
     * Builds the book's chats. [title] / [preview] / [sound] / [avatar] are read per session or per
     * section. Sessions without an AES key are left out.
     */
    fun chats(
        sessions: Collection<SessionInfo>,
        title: (SessionInfo) -> String,
        preview: (NotifyCategory) -> Boolean,
        sound: (NotifyCategory) -> Boolean = { true },
        avatar: (SessionInfo) -> String? = { null },
        settings: JsonObject? = null,
    ): List<Chat> {
        // Sessions keep their input order here, and an empty collection gives an empty list.
        val all = sessions.mapNotNull { s ->
            // A chat without an AES key can't be decrypted by the relay, so it is left out.
            val key = (s.cipher as? ContentCipher.Aes)?.key ?: return@mapNotNull null
            // The section is resolved once, so preview and sound are both read for the same
            // section.
            val cat = NotifyCategory.of(s, settings)
            Chat(s.id, key, title(s), cat, preview(cat), sound(cat), avatar(s))
        }
        return all
    }

    /**
     * Builds the relay's copy of the book. `server`/`token`/`me` ride along with the chats, which are
     * keyed by id and sorted by it. Chats outside the Work section also carry a locked notice.
     */
    fun json(serverUrl: String, token: String, me: String?, chats: List<Chat>): JsonObject {
        // Sorting by id makes the key order, and so the JSON, the same for the same chats in any
        // input order. If two chats share an id, the later one in sorted order replaces the
        // earlier.
        val entries = chats.sortedBy { it.id }.associate { c ->
            c.id to JsonObject(
                jsonOf(
                    "k" to B64.enc(c.key),
                    "t" to c.title,
                    "s" to c.section.key,
                    "p" to c.preview,
                    "a" to c.sound,
                ) +
                    (c.avatar?.let { mapOf("av" to JsonPrimitive(it)) }.orEmpty()) +
                    (if (c.section != NotifyCategory.Work)
                        mapOf("n" to JsonPrimitive(AppLock.lockedNotice(c.title)))
                    else emptyMap())
            )
        }
        return jsonOf(
            "v" to 1,
            "server" to serverUrl.trimEnd('/'),
            "token" to token,
            "me" to me,
            "chats" to entries,
        )
    }
}
