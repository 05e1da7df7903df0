/*
 * Turns a forward of people files, session attachments and voice notes into an outbox item, then
 * later prepares that item. stage() labels the names and builds a JSON ticket with the target, the
 * source and one entry per file or attachment. It encrypts the ticket with a key derived from the
 * machine key and stores it in the item's preparation, so it must run before prepare(). prepare()
 * hands the item, the same cipher and the Io operations to prepareInBackground. It lets retryable
 * errors propagate and turns every other error into a recorded terminal failure.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.crypto.ContentCipher
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.media.MediaMime
import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.AttachmentSafety
import com.zenmerex.app.core.model.ForwardOptions
import com.zenmerex.app.core.model.ForwardRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.outbox.OutboxItem
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.outbox.SendFailure
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import com.zenmerex.app.core.voice.VoiceTranscriber
import com.zenmerex.app.ui.people.decodeImageBytes
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.util.concurrent.ConcurrentHashMap

/**
 * Stages file, attachment and voice forwards into an outbox item, keeping the forward ticket
 * encrypted under a key derived from the machine key.
 */
class AgentForwardFiles(machineKey: ByteArray, private val io: Io) {
    /**
     * Wires every Io operation to the client. open builds a temp-file suffix from the name's last
     * extension, keeping letters and digits and at most 8 characters: "a.tar.gz" gives "gz", and
     * "photo" or "x.!!" gives "bin". hear uses the local transcriber with the session's machine
     * id. If there is no transcriber, or it returns null, hear falls back to client.transcribe.
     */
    constructor(client: HappierClient, transcriber: VoiceTranscriber? = null) : this(
        machineKey = client.creds.machineKey,
        io = Io(
            open = { sourceId, ref ->
                val ext = ref.name.substringAfterLast('.', "").filter { it.isLetterOrDigit() }.take(8).ifEmpty { "bin" }
                val cached = withContext(Dispatchers.IO) { File.createTempFile("forward-", ".$ext") }
                try {
                    client.peopleFileTo(sourceId, ref, cached)
                } catch (e: Throwable) {
                    // The temp file is removed when the download fails, then the original error,
                    // cancellation included, is rethrown.
                    cached.delete()
                    throw e
                }
                Fetched(cached, temporary = true)
            },
            ready = { sessionId, onPhase -> client.machineReady(sessionId, onPhase) },
            upload = { sessionId, uploadId, name, mime, file, progress ->
                client.uploadFile(sessionId, uploadId, name, mime, file, progress)
            },
            bring = { sessionId, ref -> Fetched(client.attachmentFile(sessionId, ref), temporary = true) },
            hear = { sessionId, ref, file ->
                transcriber?.hear(ref.blob, file, client.sessions.value[sessionId]?.machineId) ?: client.transcribe(sessionId, ref, file)
            },
        ),
    )


    /**
     * Bundles the I/O operations as suspend lambdas. The primary constructor takes an Io directly,
     * so any of them can be replaced.
     */
    class Io(
        val open: suspend (sourceId: String, ref: PeopleFiles.Ref) -> Fetched,
        val ready: suspend (sessionId: String, onPhase: (String) -> Unit) -> Unit,
        val upload: suspend (
            sessionId: String,
            uploadId: String,
            name: String,
            mime: String,
            file: File,
            progress: (Long) -> Unit,
        ) -> HappierClient.UploadedFile,
        /** Fetches a forwarded attachment; without a source nothing can be fetched. */
        val bring: suspend (sessionId: String, ref: AttachmentRef) -> Fetched = { _, _ ->
            throw UnsupportedOperationException()
        },
        /** Transcribes a forwarded voice file; by default no transcript is produced. */
        val hear: suspend (sessionId: String, PeopleFiles.Ref, File) -> String = { _, _, _ -> "" },
    )

    /**
     * Both client-backed fetches above mark their files temporary.
     */
    class Fetched(val file: File, val temporary: Boolean)

    /** Labels attachment names, encrypts the forward ticket into the payload and sets the visible text. */
    fun stage(item: OutboxItem, ref: ForwardRef, options: ForwardOptions): OutboxItem {
        // Names are relabeled first, so the ticket, the meta and the visible text all see the same
        // labeled names.
        val stagedRef = ref.copy(
            items = ref.items.map { msg ->
                msg.copy(
                    files = msg.files.map { it.copy(name = AttachmentSafety.label(it.name)) },
                    attachments = msg.attachments.map { it.copy(name = AttachmentSafety.label(it.name)) },
                )
            },
        )
        // Each item yields its file entries, then its attachment entries, all tagged with the
        // item's index. For example, an item at index 0 with two files and one attachment gives
        // three entries with "item" 0. A file is "heard" when that item's transcripts contain its
        // blob key.
        val files = stagedRef.items.flatMapIndexed { index, msg ->
            msg.files.map { r ->
                jsonOf("item" to index, "file" to PeopleFiles.meta(listOf(r), false), "heard" to msg.transcripts.containsKey(r.blob))
            } +
                msg.attachments.map { a ->
                    jsonOf(
                        "item" to index,
                        "attachment" to jsonOf(
                            "name" to a.name,
                            "path" to a.path,
                            "mimeType" to a.mimeType,
                            "sizeBytes" to a.sizeBytes,
                            "localPath" to a.localPath,
                        ),
                    )
                }
        }
        // Holds what the later preparation needs: the target session, the local id, the source
        // session and the per-file entries. It is only stored in encrypted form.
        val ticket = jsonOf(
            "target" to item.sessionId,
            "localId" to item.localId,
            "from" to stagedRef.fromSessionId,
            "ref" to Forwards.meta(stagedRef),
            "files" to files,
            "hideSender" to options.hideSender,
            "comment" to item.displayText.orEmpty(),
        )
        // Round-trips the meta through Forwards.parse to get the ref the text builders take. The
        // !! throws if parse rejects it.
        val visibleRef = Forwards.parse(jsonOf("homeagentForwardV1" to Forwards.meta(stagedRef)))!!
        val official = if (options.hideSender) {
            Forwards.ownText(visibleRef, item.displayText.orEmpty())
        } else {
            Forwards.agentText(visibleRef, item.displayText.orEmpty())
        }
        // With hideSender, text and displayText are both the built text. Otherwise text is the
        // agent text and displayText stays the user's comment, which may be null.
        val visibleText = official.takeIf { options.hideSender } ?: item.displayText
        // The hidden variant carries only the comment, not the forwarded ref.
        val meta = if (options.hideSender) {
            "homeagentForwardHiddenV1" to Forwards.hiddenMeta(item.displayText.orEmpty())
        } else {
            "homeagentForwardV1" to Forwards.meta(visibleRef)
        }
        // The preparation starts with an empty "done" object, alongside the encrypted ticket.
        return item.copy(
            text = official,
            displayText = visibleText,
            extraMeta = mapOf(meta),
            preparation = jsonOf("kind" to "agent_forward_v1", "ticket" to cipher.encrypt(ticket), "done" to jsonOf()),
            preparationStatus = "Вложения в очереди на отправку",
        )
    }

    /**
     * The key is the first 32 bytes of HMAC-SHA512 of a fixed label under the machine key. The
     * same machine key always yields the same key, so prepare can decrypt what stage encrypted.
     */
    private val cipher = ContentCipher.SecretBox(Crypto.hmacSha512(machineKey, "zenmerex:forward-upload:v1".encodeToByteArray()).copyOfRange(0, 32))

    suspend fun prepare(original: OutboxItem, checkpoint: (OutboxItem) -> Unit): OutboxItem = withContext(Dispatchers.IO) { runCatching {
        prepareInBackground(original, cipher, io, checkpoint = checkpoint)
    }.getOrElse { e ->
        if (retryable(e)) throw e
        // An already-done preparation is kept unchanged. Otherwise the preparation, or a fresh one
        // with just the kind, is marked failed, using "Forward failed" when the error has no
        // message.
        val item = if (original.preparation?.isDone() != true) {
            original.copy(preparation = (original.preparation ?: jsonOf("kind" to "agent_forward_v1")).withTerminalFailure(e.message ?: "Forward failed"))
        } else original
        // The failed item is checkpointed before it is returned.
        checkpoint(item)
        item
    } }

    companion object {
        private const val TAG = "AgentForward"

        /** Largest file that is fully decoded to verify a sniffed image type. */
        private const val IMAGE_CHECK_BYTES = 64L * 1024L * 1024L

        private val machineUploads = ConcurrentHashMap<String, HappierClient.MachineUpload>()

        /** Transient send failures and machine RPCs that did not reach the agent may be retried. */
        internal fun retryable(e: Throwable): Boolean =
            SendErrors.classify(e) == SendFailure.Transient || MachineRetry.notReached(e)

        /**
         * Trusts a sniffed image type only if the file decodes; otherwise falls back to the declared
         * type, never an image one.
         */
        @Throws(IOException::class)
        internal fun verifiedMime(mime: String, voice: Boolean, file: File): String {
            // Reads up to 64 bytes with a single read, which may return fewer. An empty file reads
            // -1 and gives an empty head.
            val head = FileInputStream(file).use { stream ->
                val buffer = ByteArray(64)
                val read = stream.read(buffer)
                if (read <= 0) ByteArray(0) else buffer.copyOf(read)
            }
            val sniffed = MediaMime.sniff(head)
            // Only files up to 64 MiB are fully decoded, so larger files never keep a sniffed
            // type.
            if (sniffed != null && file.length() <= IMAGE_CHECK_BYTES) {
                // A decode that throws or returns null falls through to the declared type.
                if (runCatching { decodeImageBytes(file.readBytes(), 64) }.getOrNull() != null) return sniffed
            }
            val declared = AttachmentSafety.mime(mime)
            return when {
                // Voice files are always reported as audio/wav once the sniff check fails. For
                // non-voice files, a declared type that is missing or is an image becomes
                // application/octet-stream.
                voice -> "audio/wav"
                declared == null || declared.startsWith("image/") -> "application/octet-stream"
                else -> declared
            }
        }
    }
}
