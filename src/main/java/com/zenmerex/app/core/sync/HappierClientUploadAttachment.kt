/*
 * Uploads a local file to the machine as a session attachment over session RPCs: an init call,
 * encrypted chunk calls, then a finalize call, with an abort call when the machine refuses.
 * uploadAttachment picks either the resumed upload record or a new one from startUpload, then
 * drives sendUpload. startUpload passes the record to keep before any bytes go out, and sendUpload
 * writes progress into the same record's sent field, so an interrupted upload can later resume
 * from that offset. keep(null) clears the stored record after a success or a refusal.
 */
package com.zenmerex.app.core.sync

import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.model.jsonOf
import com.zenmerex.app.core.model.getBool
import com.zenmerex.app.core.model.getLong
import com.zenmerex.app.core.model.getStr
import com.zenmerex.app.core.model.get
import com.zenmerex.app.core.transfer.Transfers
import java.io.File
import java.io.FileInputStream

/**
 * Загрузка вложения ([HappierClient.MachineUpload]) на компьютер: начинает новую загрузку
 * (или продолжает [resume]) и передаёт файл. Если возобновлённую загрузку, в которой уже
 * были переданы байты, машина отклонила, загрузка один раз начинается заново.
 */
suspend fun HappierClient.uploadAttachment(
    file: File,
    resume: HappierClient.MachineUpload?,
    keep: (HappierClient.MachineUpload?) -> Unit,
    sessionId: String,
    messageLocalId: String,
    fileName: String,
    mimeType: String,
    onProgress: (Long) -> Unit,
): HappierClient.UploadedFile {
    val size = file.length()
    // A fresh upload is never retried after a refusal, because it was just created.
    val fresh = resume == null
    var up: HappierClient.MachineUpload =
        resume ?: this.startUpload(sessionId, messageLocalId, fileName, size, keep)
    return try {
        val res =
            try {
                this.sendUpload(size, sessionId, fileName, mimeType, file, onProgress, up)
            } catch (e: HappierClient.MachineUploadRefused) {
                // Only a resumed upload that had already sent bytes gets one new attempt. A
                // resumed record with sent 0 is refused at once, like a fresh one.
                if (fresh || up.sent == 0L) throw e
                // startUpload hands the new record to keep, replacing the resumed one. If this
                // second attempt is refused, the refusal reaches the outer catch with no further
                // retry.
                up = this.startUpload(sessionId, messageLocalId, fileName, size, keep)
                this.sendUpload(size, sessionId, fileName, mimeType, file, onProgress, up)
            }
        // Clearing the stored record stops a finished upload from being resumed.
        keep(null)
        res
    } catch (e: Exception) {
        // Any other exception leaves the kept record in place, so the upload can be resumed later.
        if (e !is HappierClient.MachineUploadRefused) throw e
        keep(null)
        try {
            // After a retry, up is the new upload, so that is the one aborted. Errors here are
            // swallowed so that the original refusal is what propagates.
            sessionRpc(
                sessionId,
                "daemon.bulkTransfer.upload.abort",
                jsonOf("uploadId" to up.uploadId),
            ) // best effort
        } catch (_: Throwable) {
        }
        throw e
    }
}

/**
 * Начинает новую загрузку в сессии и передаёт запись [MachineUpload][HappierClient.MachineUpload]
 * в [keep], чтобы прерванную загрузку можно было возобновить.
 */
private suspend fun HappierClient.startUpload(
    sessionId: String,
    messageLocalId: String,
    fileName: String,
    size: Long,
    keep: (HappierClient.MachineUpload?) -> Unit,
): HappierClient.MachineUpload {
    val init =
        sessionRpc(
            sessionId,
            "daemon.bulkTransfer.upload.init",
            jsonOf(
                "t" to "session_attachment_upload_v1",
                "messageLocalId" to messageLocalId,
                "fileName" to fileName,
                "sizeBytes" to size,
                "uploadLocation" to options().uploadLocation,
                "workspaceRelativeDir" to options().uploadDir,
                "vcsIgnoreStrategy" to "git_info_exclude",
                "vcsIgnoreWritesEnabled" to true,
            ),
            60_000L,
        )
    // Success must be exactly true: a missing or false value fails. When MachineFileTooBig.of
    // yields null, a generic IllegalStateException is thrown instead.
    if (init.get("success").getBool() != true) {
        val file = HappierClient.MachineFileTooBig.of(init.get("error").getStr(), true, init.get("maxBytes").getLong())
        throw file ?: IllegalStateException(init.get("error").getStr() ?: "Загрузка отклонена компьютером")
    }
    // The chunk size falls back to 262,144 bytes when the machine omits it. The same value is
    // later used as the piece size and as the divisor for chunk indexes.
    val up =
        HappierClient.MachineUpload(
            uploadId = init.get("uploadId").getStr() ?: throw IllegalStateException("Нет uploadId"),
            chunkSize = (init.get("chunkSizeBytes").getLong() ?: 262_144L).toInt(),
            recipient = B64.dec(
                init.get("recipientPublicKeyBase64").getStr()
                    ?: throw IllegalStateException("Нет ключа получателя"),
            ),
        )
    // The record is kept before any data is sent, so a failure on the first chunk can still
    // resume.
    keep(up)
    return up
}

/**
 * Передаёт байты файла (начиная с `up.sent`) на компьютер, шифруя каждую часть (AES-GCM),
 * и затем завершает загрузку.
 * Бросает [HappierClient.MachineUploadRefused] при неуспехе на стороне машины.
 */
private suspend fun HappierClient.sendUpload(
    size: Long,
    sessionId: String,
    fileName: String,
    mimeType: String,
    file: File,
    onProgress: (Long) -> Unit,
    up: HappierClient.MachineUpload,
): HappierClient.UploadedFile {
    val sink = object : Transfers.PieceSink {
        override suspend fun put(offset: Long, bytes: ByteArray): Long {
            // Pieces are chunkSize long, so offsets fall on chunk boundaries. For example, offset
            // 524,288 with chunk size 262,144 gives index 2.
            val index = (offset / up.chunkSize).toInt()
            // Each piece gets a fresh 32-byte data key and a 12-byte nonce. The key travels sealed
            // to the machine's public key.
            val dk = Crypto.randomBytes(32)
            val nonce = Crypto.randomBytes(12)
            // Because the upload id and index are bound as AES-GCM associated data, a piece sent
            // under another index fails authentication.
            val aad = "0:${up.uploadId}:$index".encodeToByteArray()
            val sealed = byteArrayOf(0) + Crypto.aesGcmEncrypt(dk, bytes, nonce, aad)
            val env = Crypto.sealDataKeyEnvelope(dk, up.recipient)
            val chunk =
                sessionRpc(
                    sessionId,
                    "daemon.bulkTransfer.upload.chunk",
                    jsonOf(
                        "uploadId" to up.uploadId,
                        "index" to index,
                        "payloadBase64" to B64.enc(sealed),
                        "encryptedDataKeyEnvelopeBase64" to B64.enc(env),
                    ),
                    60_000L,
                )
            if (chunk.get("success").getBool() != true) {
                throw HappierClient.MachineUploadRefused(
                    chunk.get("error").getStr() ?: "Ошибка загрузки части файла",
                )
            }
            // Returns the offset where the next piece starts.
            return offset + bytes.size
        }

        override suspend fun position(offset: Long): Long? = null
    }
    // The sent callback updates up.sent, and up is the record handed to keep, so a later resume
    // passes it back as from.
    Transfers.upload(
        size = size,
        open = { FileInputStream(file) },
        sink = sink,
        pieceBytes = up.chunkSize,
        from = up.sent,
        final = { it is HappierClient.MachineUploadRefused },
        sent = { sent ->
            up.sent = sent
            onProgress(sent)
        },
    )
    val fin =
        sessionRpc(sessionId, "daemon.bulkTransfer.upload.finalize", jsonOf("uploadId" to up.uploadId), 60_000L)
    // A finalize failure is also thrown as MachineUploadRefused, so uploadAttachment handles it
    // like a chunk refusal.
    if (fin.get("success").getBool() != true) {
        throw HappierClient.MachineUploadRefused(
            fin.get("error").getStr() ?: "Не удалось завершить загрузку",
        )
    }
    // A missing path becomes an empty string, and a missing size falls back to the local file
    // length.
    return HappierClient.UploadedFile(
        fileName,
        fin.get("path").getStr() ?: "",
        fin.get("sizeBytes").getLong() ?: size,
        fin.get("sha256").getStr(),
        mimeType,
    )
}
