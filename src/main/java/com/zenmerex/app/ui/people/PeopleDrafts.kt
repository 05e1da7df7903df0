/*
 * Holds one draft per conversation for the people screen, made of text, an optional reply
 * reference and attachments, and saves each draft as JSON in preferences. Callers get a shared
 * instance from `of`, keyed by preferences and account, so every caller for one account sees the
 * same flows. Reading a conversation first builds its StateFlow from the stored string. `set`
 * updates the flow and writes either the encoded draft or an empty string. `decode` drops
 * attachments whose file is gone and returns an empty draft when parsing fails.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.auth.Accounts
import com.zenmerex.app.core.crypto.hJson
import com.zenmerex.app.core.model.getArr
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getObj
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.MessagePresentation
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentDraft

import java.io.File

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * Черновики экрана людей, хранимые в настройках под ключом
 * `__people:server|account:sid`.
 */
class PeopleDrafts private constructor(
    private val prefs: AppPrefs?,
    private val account: String,
) {
    /** Что ждёт отправки в одном разговоре. */
    data class Draft(
        val text: String = "",
        val reply: ReplyRef? = null,
        val files: List<AttachmentDraft> = emptyList(),
    ) {
        /**
         * Whitespace-only text counts as empty, so such a draft with no reply or files is saved as
         * an empty string.
         */
        val isEmpty: Boolean get() = text.isBlank() && reply == null && files.isEmpty()

        /** Краткая строка-превью черновика: сначала вложения, затем текст. */
        fun line(): String {
            // Uses the preview of the text when it is not blank, and falls back to the trimmed raw
            // text otherwise.
            val said = MessagePresentation.preview(text)?.takeIf { it.isNotBlank() } ?: text.trim()
            val images = files.count { it.isImage }
            val what = when {
                files.isEmpty() -> null
                // Three images give "3 фото", while a single image gives "Фото".
                images == files.size && images > 1 -> "$images фото"
                images == files.size -> "Фото"
                // A single file that is not an image is shown by its own name.
                files.size == 1 -> files.first().name
                // Mixed sets use Russian plural forms: 3 files give "3 файла" and 7 give "7
                // файлов".
                files.size in 2..4 -> "${files.size} файла"
                else -> "${files.size} файлов"
            }
            // For example, two images with text "hi" give "2 фото, hi", and either part is left
            // out when it is missing.
            return listOfNotNull(what, said.takeIf { it.isNotBlank() }).joinToString(", ")
        }
    }

    /**
     * Maps a conversation id to its flow, which `mutable` creates on first access and which is
     * never removed.
     */
    private val flows = HashMap<String, MutableStateFlow<Draft>>()

    fun flow(sid: String): StateFlow<Draft> = mutable(sid)
    fun get(sid: String): Draft = mutable(sid).value

    fun set(sid: String, draft: Draft) {
        val cell = mutable(sid)
        // Data-class equality skips both the flow emission and the preferences write when nothing
        // changed.
        if (cell.value == draft) return
        cell.value = draft
        prefs?.setDraft(key(account, sid), if (draft.isEmpty) "" else encode(draft))
    }

    /** Применить [change] к текущему черновику и сохранить результат. */
    fun update(sid: String, change: (Draft) -> Draft) = set(sid, change(get(sid)))

    /**
     * Draft() is empty, so clearing stores an empty string under the key.
     */
    fun clear(sid: String) = set(sid, Draft())

    /** Ключ, под которым черновик лежит в настройках. */
    fun keyOf(sid: String): String = key(account, sid)

    /**
     * Закодированный снимок текущего черновика с подставленным [text];
     * пустая строка, если такой черновик пуст.
     */
    fun stored(sid: String, text: String): String =
        get(sid).copy(text = text).takeUnless { it.isEmpty }?.let(::encode).orEmpty()

    companion object {
        // Один экземпляр на пару настроек и аккаунта.
        private val stores = HashMap<Pair<AppPrefs?, String>, PeopleDrafts>()

        fun of(prefs: AppPrefs?, client: HappierClient): PeopleDrafts {
            // Combines the server URL and the account id, so the same conversation id under two
            // accounts maps to two different keys.
            val account = "${client.creds.serverUrl}|${Accounts.idOf(client.creds)}"
            return stores.getOrPut(prefs to account) { PeopleDrafts(prefs, account) }
        }

        // The key is "__people:", then the account string, a colon and the conversation id.
        private fun key(account: String, sid: String) = "__people:$account:$sid"

        /** Сериализует черновик в строку для настроек. */
        internal fun encode(draft: Draft): String = hJson.encodeToString(
            JsonObject.serializer(),
            JsonObject(
                buildMap<String, JsonElement> {
                    // Writes a version marker that `decode` does not read.
                    put("v", JsonPrimitive(1))
                    put("text", JsonPrimitive(draft.text))
                    // With no reply the field is left out, and `decode` then yields a null reply.
                    draft.reply?.let { put("reply", Replies.meta(it)) }
                    put(
                        "files",
                        JsonArray(
                            draft.files.map { f ->
                                jsonOf(
                                    "id" to f.id,
                                    "path" to f.file.path,
                                    "name" to f.name,
                                    "mime" to f.mimeType,
                                    "size" to f.sizeBytes,
                                    "asFile" to (if (f.asFile) true else null),
                                )
                            },
                        ),
                    )
                },
            ),
        )

        /** Обратный путь. Битое превращается в пустой черновик. */
        internal fun decode(raw: String): Draft = runCatching {
            // A value that is not an object fails this cast, and `runCatching` turns that into an
            // empty draft.
            val obj = hJson.parseToJsonElement(raw) as JsonObject
            // The stored reply is wrapped under the homeagentReplyToV1 key before it is handed to
            // `Replies.parse`.
            Draft(
                text = obj["text"].getStr().orEmpty(),
                reply = obj["reply"]?.let { Replies.parse(JsonObject(mapOf("homeagentReplyToV1" to it))) },
                files = obj["files"].getArr().orEmpty().mapNotNull { el ->
                    val f = el.getObj() ?: return@mapNotNull null
                    // Файл, которого больше нет на диске, пропускается.
                    val file = f["path"].getStr()?.let(::File)
                        ?.takeIf { it.exists() } ?: return@mapNotNull null
                    // An attachment without an id is skipped, and a missing name or size falls
                    // back to the file's own name and length on disk.
                    AttachmentDraft(
                        id = f["id"].getStr() ?: return@mapNotNull null,
                        file = file,
                        name = f["name"].getStr() ?: file.name,
                        mimeType = f["mime"].getStr(),
                        sizeBytes = f["size"].getLong() ?: file.length(),
                        asFile = f["asFile"].getBool() == true,
                    )
                },
            )
        }.getOrElse { Draft() }
    }

    private fun mutable(sid: String): MutableStateFlow<Draft> = flows.getOrPut(sid) {
        // An empty stored string means no draft, so `decode` runs only on non-empty values.
        MutableStateFlow(prefs?.draft(key(account, sid))?.takeIf { it.isNotEmpty() }?.let(::decode) ?: Draft())
    }
}
