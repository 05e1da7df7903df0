package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.arr
import com.zenmerex.app.core.model.bool
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.long
import com.zenmerex.app.core.model.obj
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.outbox.OutboxItem
import com.zenmerex.app.core.outbox.OutboxPreparationException
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import java.io.File
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/** Whether the forward's preparation is over for good: a terminal failure is recorded on the payload. */
internal fun JsonObject.isDone(): Boolean = this["failed"] != null

/** The payload with a terminal failure: later attempts fail with [message] at once instead of trying again. */
internal fun JsonObject.withTerminalFailure(message: String): JsonObject = JsonObject(this + ("failed" to JsonPrimitive(message)))

/**
 * Carries a staged forward's files to the target chat's computer: opens the encrypted ticket, makes the computer
 * ready, fetches each file (a person's file, a forwarded attachment or a local file), uploads it and records it on
 * the payload, saving progress through [checkpoint] after each file so a retry skips what already arrived. When all
 * files are on the computer the message gets their block and attachment meta, and the payload is dropped.
 */
internal suspend fun prepareInBackground(
    original: OutboxItem,
    cipher: ContentCipher,
    io: AgentForwardFiles.Io,
    checkpoint: (OutboxItem) -> Unit,
): OutboxItem {
    val payload = original.preparation ?: return original
    payload["failed"].str?.let { throw OutboxPreparationException(it, retryable = false) }
    val ticket = payload["ticket"].str?.let(cipher::decrypt)
        ?: throw OutboxPreparationException("Не удалось прочитать пересылку", retryable = false)
    val target = original.sessionId
    val from = ticket["from"].str
    var item = original
    io.ready(target) { phase -> item = item.copy(preparationStatus = phase).also(checkpoint) }
    val done = LinkedHashMap(payload["done"].obj.orEmpty())
    val heard = mutableListOf<String>()
    ticket["files"].arr.orEmpty().forEachIndexed { index, entry ->
        val key = index.toString()
        if (key in done) {
            done[key]["heard"].str?.takeIf { it.isNotBlank() }?.let { heard += it }
            return@forEachIndexed
        }
        val person = PeopleFiles.parseRef(entry["file"]["files"].arr?.firstOrNull())
        val attachment = entry["attachment"]?.let {
            AttachmentRef(it["name"].str ?: "file", it["path"].str, it["mimeType"].str, it["sizeBytes"].long, it["localPath"].str)
        }
        val name = person?.name ?: attachment?.name ?: return@forEachIndexed
        val voice = person?.kind == PeopleFiles.Kind.Voice
        item = item.copy(preparationStatus = "Загружаю «$name»…").also(checkpoint)
        val fetched = when {
            person != null -> io.open(from ?: throw OutboxPreparationException("Нет чата, откуда пересылка", false), person)
            else -> attachment!!.localPath?.let(::File)?.takeIf { it.exists() }?.let { AgentForwardFiles.Fetched(it, temporary = false) }
                ?: io.bring(from ?: throw OutboxPreparationException("Файл «$name» больше недоступен", false), attachment)
        }
        var said = ""
        try {
            if (voice && entry["heard"].bool != true) {
                io.hear(target, person!!, fetched.file).takeIf { it.isNotBlank() }?.let { said = "🎤 $name: $it"; heard += said }
            }
            val mime = AgentForwardFiles.verifiedMime(person?.mime ?: attachment?.mimeType ?: "application/octet-stream", voice, fetched.file)
            val up = io.upload(target, "${original.localId}-$index", name, mime, fetched.file) {}
            done[key] = jsonOf("name" to up.name, "path" to up.path, "size" to up.size, "sha256" to up.sha256, "mime" to up.mime, "heard" to said)
        } finally {
            if (fetched.temporary) fetched.file.delete()
        }
        item = item.copy(preparation = JsonObject(payload + ("done" to JsonObject(done)))).also(checkpoint)
    }
    val uploaded = done.values.map {
        HappierClient.UploadedFile(it["name"].str.orEmpty(), it["path"].str.orEmpty(), it["size"].long ?: 0L, it["sha256"].str, it["mime"].str.orEmpty())
    }
    val text = (listOf(item.text) + heard + listOfNotNull(uploaded.takeIf { it.isNotEmpty() }?.let(HappierClient::attachmentsBlock)))
        .filter { it.isNotBlank() }.joinToString("\n\n")
    return item.copy(
        text = text,
        extraMeta = item.extraMeta + if (uploaded.isEmpty()) emptyMap() else HappierClient.attachmentsMeta(uploaded),
        preparation = null,
        preparationStatus = null,
    )
}
