package com.zenmerex.app.ui.chat

import androidx.compose.runtime.staticCompositionLocalOf
import com.zenmerex.app.core.accounts.ConnectedAccounts
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.model.FileNames
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.model.ModelInfo
import com.zenmerex.app.core.people.PeopleFiles
import kotlinx.serialization.json.JsonObject
import java.io.File
import java.util.UUID

val LocalChatRegistry = staticCompositionLocalOf<ChatRegistry?> { null }
fun launchAccountBindings(state: ConnectedAccounts.State, l: LaunchConfig): JsonObject? {
    if (!state.hasChoice(l.agent.id)) return null
    // A requested account is used only while still valid; otherwise the agent's default applies.
    val choice = (l.account?.takeIf { state.valid(it) } ?: state.defaultOf(l.agent.id))
    return ConnectedAccounts.bindings(l.agent.id, choice)
}
fun mergeModels(machine: List<ModelInfo>, published: List<ModelInfo>): List<ModelInfo> {
    if (machine.isEmpty()) return published
    val pub = published.associateBy { it.id }
    val installed = machine.map { it.id }.toSet()
    // Machine order is kept, with published entries replacing same-id ones, then published-only
    // models follow: machine [a, b], published [b', c] gives [a, b', c].
    return machine.map { pub[it.id] ?: it } + published.filter { it.id !in installed }
}
fun retainedFileSource(file: File, name: String, mime: String?, onRelease: () -> Unit): AttachmentSource =
    object : AttachmentSource {
        private var released = false
        override fun copyInto(spool: File): AttachmentDraft {
            check(!released) { "Вложение уже закрыто" }
            // 2_097_152_000 bytes is 2000 MiB; the check runs before any spool file is created.
            if (file.length() > 2_097_152_000L) error(PeopleFiles.overLimit())
            val (dest, safeName) = spoolFile(spool, name, mime)
            // A failed copy deletes the partial file before rethrowing.
            try { file.copyTo(dest, overwrite = true) } catch (e: Exception) { dest.delete(); throw e }
            return AttachmentDraft(UUID.randomUUID().toString(), dest, safeName, mime, dest.length())
        }
        // onRelease runs at most once; later copyInto calls fail the check.
        override fun release() { if (!released) { onRelease(); released = true } }
    }
// Создаёт файл в спуле под вложение. Имя санитайзится через FileNames; расширение берётся
// из него (только a-z и 0-9, от 1 до 16 символов), иначе из MIME, иначе "bin".
// Возвращает файл спула и логическое имя вложения.
fun spoolFile(spool: File, name: String, mime: String? = null): Pair<File, String> {
    spool.mkdirs()
    val safe = FileNames.forAttachment(name, mime)
    val rawExt = MediaRefs.ext(safe).takeIf { it.length in 1..16 && it.all { c -> c in 'a'..'z' || c in '0'..'9' } }
    val ext = rawExt ?: FileNames.extFor(mime) ?: "bin"
    // createTempFile picks a unique name, so attachments with equal names never overwrite each
    // other.
    val dest = java.io.File.createTempFile("share-", ".$ext", spool)
    return dest to safe
}
// Лента чата = реальные строки + оптимистичные исходящие, которых ещё нет
// среди ожидающих и подтверждённых (сравнение по localId).
fun buildChatItems(
    rows: List<ChatItem>,
    outgoing: List<OutgoingMessage>,
    pendingLocalIds: Set<String>,
    committedLocalIds: Set<String>,
): List<ChatItem> {
    // An outgoing message drops out once its localId is pending or committed, so it is never shown
    // twice; unknown states display as sending.
    val ghosts = outgoing
        .filter { (pendingLocalIds + committedLocalIds).none { id -> id == it.localId } }
        .map { o ->
            ChatItem.User(
                id = "out-${o.localId}",
                text = o.text,
                attachments = o.attachmentRefs,
                createdAt = o.createdAt,
                stateTag = when (o.state) {
                    "failed" -> "failed"
                    "paused" -> "paused"
                    "waiting" -> "waiting"
                    "uploading" -> "uploading"
                    else -> "sending"
                },
                localId = o.localId,
                error = o.error,
                replyTo = o.replyTo,
                forward = o.forward,
            )
        }
    return rows + ghosts
}
