/*
 * Converts the People outbox queue to and from a JSON array string. Each voice clip's bytes go to
 * a separate file chosen by the voiceFile callback, while the JSON keeps only the clip's duration
 * and wave. encode turns each Outgoing into an object, leaving out null, false and empty fields.
 * decode rebuilds the entries and drops any that fail to parse. An entry whose voice file is gone
 * on decode comes back marked failed and permanent, with an error text.
 */
package com.zenmerex.app.ui.people

import com.zenmerex.app.core.crypto.HJson
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.Replies
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.ui.chat.AttachmentDraft
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import java.io.File
import java.util.Base64

/** JSON очереди People. Голос хранится не в JSON, а отдельными файлами `<localId>.voice`. */
object PeopleQueue {
    /**
     * An empty queue encodes to null, not to an empty array string.
     */
    fun encode(items: List<PeopleOutbox.Outgoing>, voiceFile: (String) -> File): String? {
        if (items.isEmpty()) return null
        return JsonArray(items.map { item(it, voiceFile) }).toString()
    }

    /**
     * Null, blank or non-array input gives an empty list. Each element is decoded inside its own
     * runCatching, so one malformed entry is dropped without losing the rest.
     */
    fun decode(json: String?, voiceFile: (String) -> File): List<PeopleOutbox.Outgoing> {
        if (json.isNullOrBlank()) return emptyList()
        val arr = runCatching { HJson.parseToJsonElement(json).jsonArray }.getOrNull() ?: return emptyList()
        return arr.mapNotNull { runCatching { it.jsonObject.outgoing(voiceFile) }.getOrNull() }
    }

    /** Собирает объект, пропуская поля со значением null. */
    private fun obj(vararg fields: Pair<String, Any?>): JsonObject =
        jsonOf(*fields.filter { it.second != null }.toTypedArray())

    /**
     * False flags become null through takeIf and so are left out, and decode restores them as
     * false. For example, failed = false with permanent = true stores only "permanent": true.
     */
    private fun item(o: PeopleOutbox.Outgoing, voiceFile: (String) -> File): JsonObject {
        val drafts = o.drafts.takeIf { it.isNotEmpty() }
            ?.map { d ->
                obj(
                    "id" to d.id, "path" to d.file.path, "name" to d.name,
                    "mime" to d.mimeType, "size" to d.sizeBytes, "asFile" to d.asFile.takeIf { it },
                )
            }
        val voice = o.voice?.let { clip ->
            val file = voiceFile(o.localId)
            // The clip is written only when no file exists for this localId. Encoding the same
            // queue again does not rewrite it, and an existing file is kept as it is.
            if (!file.exists()) { file.parentFile?.mkdirs(); file.writeBytes(clip.bytes) }
            obj("durationMs" to clip.durationMs, "wave" to PeopleFiles.b64(clip.wave))
        }
        val forward = o.forward?.let { f ->
            obj(
                "from" to f.fromSessionId,
                "files" to f.files.map(::ref),
                "attachments" to f.attachments.map {
                    obj("name" to it.name, "path" to it.path, "mime" to it.mimeType,
                        "size" to it.sizeBytes, "localPath" to it.localPath)
                },
            )
        }
        // Each uploaded map entry becomes a {key, ref} object. Empty lists and maps are omitted
        // entirely, and decode reads a missing array as empty.
        val uploaded = o.uploaded.takeIf { it.isNotEmpty() }
            ?.map { (key, r) -> obj("key" to key, "ref" to ref(r)) }
        val extra = o.extra.takeIf { it.isNotEmpty() }
        return obj(
            "v" to 1, "sessionId" to o.sessionId, "localId" to o.localId, "text" to o.text, "at" to o.at,
            "failed" to o.failed.takeIf { it }, "permanent" to o.permanent.takeIf { it }, "error" to o.error,
            "replyTo" to o.replyTo?.let(Replies::meta), "forwardedFrom" to o.forwardedFrom,
            "batch" to o.batch, "drafts" to drafts, "voice" to voice, "forward" to forward,
            "uploaded" to uploaded, "failingSince" to o.failingSince,
            "stopped" to o.stopped.takeIf { it }, "paused" to o.paused.takeIf { it },
            "extra" to extra?.let(::JsonObject),
        )
    }

    /**
     * Throws when localId or sessionId is absent, or when forward has no "from", because of the !!
     * calls. decode catches this and skips the entry.
     */
    private fun JsonObject.outgoing(voiceFile: (String) -> File): PeopleOutbox.Outgoing {
        val localId = get("localId").str!!
        val voice = get("voice").obj?.let { v ->
            val file = voiceFile(localId)
            // A clip is rebuilt only when the voice file is a regular file. A missing durationMs
            // becomes 0 and a missing wave becomes an empty array.
            if (file.isFile) VoiceClip(
                bytes = file.readBytes(),
                durationMs = v["durationMs"].long?.toInt() ?: 0,
                wave = v["wave"].str?.let { Base64.getDecoder().decode(it) } ?: byteArrayOf(),
            ) else null
        }
        // Голосовое без файла невозможно доставить: помечаем как окончательно не отправленное.
        val voiceLost = get("voice").obj != null && voice == null
        // voiceLost forces failed and permanent to true and replaces any stored error with its own
        // message.
        return PeopleOutbox.Outgoing(
            sessionId = get("sessionId").str!!,
            localId = localId,
            text = get("text").str.orEmpty(),
            drafts = get("drafts").arr.orEmpty().mapNotNull { el ->
                val path = el["path"].str ?: return@mapNotNull null
                // Drafts lacking either path or id are skipped. A missing name falls back to the
                // file name taken from the path.
                val id = el["id"].str ?: return@mapNotNull null
                AttachmentDraft(
                    id = id, file = File(path), name = el["name"].str ?: File(path).name,
                    mimeType = el["mime"].str, sizeBytes = el["size"].long ?: 0,
                    asFile = el["asFile"].bool ?: false,
                )
            },
            voice = voice,
            forward = get("forward").obj?.let { f ->
                PeopleOutbox.Forward(
                    fromSessionId = f["from"].str!!,
                    files = f["files"].arr.orEmpty().mapNotNull { it.refOf() },
                    attachments = f["attachments"].arr.orEmpty().mapNotNull { a ->
                        a["name"].str?.let { name ->
                            AttachmentRef(name, a["path"].str, a["mime"].str, a["size"].long, a["localPath"].str)
                        }
                    },
                )
            },
            forwardedFrom = get("forwardedFrom").str,
            batch = get("batch").str,
            failed = get("failed").bool == true || voiceLost,
            permanent = get("permanent").bool == true || voiceLost,
            error = if (voiceLost) "Голосовое сообщение не сохранилось" else get("error").str,
            replyTo = get("replyTo").obj?.let { Replies.parse(JsonObject(mapOf("homeagentReplyToV1" to it))) },
            uploaded = get("uploaded").arr.orEmpty().mapNotNull { el ->
                val key = el["key"].str ?: return@mapNotNull null
                // Pairs whose ref does not parse are dropped. If keys repeat, toMap keeps the last
                // one.
                val r = el["ref"].refOf() ?: return@mapNotNull null
                key to r
            }.toMap(),
            at = get("at").long ?: System.currentTimeMillis(),
            failingSince = get("failingSince").long,
            stopped = get("stopped").bool ?: false,
            extra = get("extra").obj.orEmpty(),
            paused = get("paused").bool ?: false,
        )
    }

    /**
     * A single ref is stored as the list meta of one item. Reading wraps it back under
     * "zenmerexFilesV1" and takes only the first result.
     */
    private fun ref(r: PeopleFiles.Ref): JsonElement = PeopleFiles.meta(listOf(r), false)
    /**
     * Null input gives null. The element is placed under the "homeagentFilesV1" key so
     * PeopleFiles.parse can read it, and an empty parse result also gives null, which callers use
     * to skip the entry.
     */
    private fun JsonElement?.refOf(): PeopleFiles.Ref? =
        this?.let { PeopleFiles.parse(JsonObject(mapOf("homeagentFilesV1" to it))).firstOrNull() }
}
