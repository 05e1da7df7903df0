/*
 * Resolves the source file of an attachment reference so it can be forwarded to an agent chat. A
 * copy still on local disk is used directly; otherwise the bytes are downloaded from the machine
 * that owns the source session. Every failure along that path becomes an
 * OutboxPreparationException, whose retryable flag tells the caller whether to try again later.
 * The one exception is a transient network error during the download, which passes through
 * unchanged.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.AttachmentRef
import com.zenmerex.app.core.model.Forwards
import com.zenmerex.app.core.model.MediaRefs
import com.zenmerex.app.core.outbox.OutboxPreparationException
import com.zenmerex.app.core.outbox.SendErrors
import com.zenmerex.app.core.outbox.SendFailure
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.sync.MachineRetry
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Находит исходный файл ссылки — для пересылки в чат агента:
 * локальная копия, если она есть, иначе — скачивание с той машины, где файл лежит,
 * через [com.zenmerex.app.core.sync.HappierClient.downloadFile].
 */
object ForwardFileFetch {

    /** Локальная копия по [AttachmentRef.localPath] — если она ещё на диске. */
    fun local(a: AttachmentRef): File? = a.localPath?.let(::File)?.takeIf { it.exists() }

    /**
     * Достаёт байты файла по ссылке — через путь машины, где он лежит, в [out].
     *
     * Размер из ссылки проверяем до скачивания.
     */
    suspend fun download(
        client: HappierClient, from: String, a: AttachmentRef, out: OutputStream,
        waitForComputer: Boolean = false, maxBytes: Long = 2_097_152_000L,
    ) {
        // A missing size counts as 0, so references without a size skip this pre-check; maxBytes
        // is still passed to downloadFile below.
        if ((a.sizeBytes ?: 0L) > maxBytes) {
            throw OutboxPreparationException(tooBig(a.name, maxBytes), retryable = false)
        }
        // The cached session is tried first, and only on a miss is it refreshed from the server.
        val info = client.sessions.value[from]
            ?: try { client.refreshSession(from) } catch (e: CancellationException) { throw e } catch (e: Exception) {
                if (SendErrors.classify(e) == SendFailure.Transient)
                    throw OutboxPreparationException(
                        "Нет связи с сервером — «${a.name}» возьмём позже", retryable = true, cause = e,
                    )
                // A non-transient refresh failure yields null, so it ends up as the same
                // non-retryable "chat not found" error as a missing session.
                null
            }
            ?: throw OutboxPreparationException("Чат, откуда «${a.name}», не найден", retryable = false)
        val machineId = info.machineId
            ?: throw OutboxPreparationException("Не знаю, на каком компьютере «${a.name}»", retryable = false)
        val machine = client.machines.value[machineId]
        // A relative reference is resolved against the session's path and the machine's home
        // directory; if the machine is not in the cache, homeDir is null.
        val path = a.path?.let { MediaRefs.resolve(it, info.path, machine?.homeDir) }
            ?: throw OutboxPreparationException("Не знаю, где «${a.name}»", retryable = false)

        // The error is retryable only when the caller agreed to wait for the computer to come
        // online.
        fun offline(host: String?) = OutboxPreparationException(
            "Компьютер «${host ?: "компьютер"}» не в сети — «${a.name}» " +
                if (waitForComputer) "перешлём, когда он подключится"
                else "не переслан. Повторите, когда он подключится",
            retryable = waitForComputer,
        )

        // Only a machine known to be inactive fails before the network call; an unknown machine
        // still gets a download attempt.
        if (machine != null && !machine.active) throw offline(machine.host)
        try {
            withContext(Dispatchers.IO) { client.downloadFile(from, machineId, path, out, maxBytes) }
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            if (MachineRetry.notReached(e)) throw offline(client.machines.value[machineId]?.host)
            // The machines map is read again because the machine's state may have changed while
            // the download was running.
            val fresh = client.machines.value[machineId]
            if (fresh != null && !fresh.active) throw offline(client.machines.value[machineId]?.host)
            // An error whose message starts with this text is reported with the same too-big
            // message as the pre-check.
            if (e.message?.startsWith("Файл слишком большой") == true)
                throw OutboxPreparationException(tooBig(a.name, maxBytes), retryable = false, cause = e)
            // Временный сбой связи пробрасываем как есть.
            if (SendErrors.classify(e) == SendFailure.Transient) throw e
            throw OutboxPreparationException(
                "Не удалось взять «${a.name}» с компьютера: ${SendErrors.describe(e)}",
                retryable = false, cause = e,
            )
        }
    }

    /**
     * Локальная копия или скачанный с компьютера файл — для пересылки агенту.
     * [AgentForwardFiles.Fetched.temporary] сообщит, что это временный файл.
     */
    suspend fun file(client: HappierClient, from: String, a: AttachmentRef): AgentForwardFiles.Fetched {
        // For a local copy, the limit is checked against the file's real length rather than the
        // size stored in the reference.
        local(a)?.let {
            if (it.length() > 2_097_152_000L) {
                throw OutboxPreparationException(
                    tooBig(a.name, 2_097_152_000L), retryable = false
                )
            }
            return AgentForwardFiles.Fetched(it, temporary = false)
        }
        val tmp = withContext(Dispatchers.IO) { File.createTempFile("forward-", ".bin") }
        try {
            withContext(Dispatchers.IO) { FileOutputStream(tmp) }.use {
                // waitForComputer is true here, so an offline machine produces a retryable error.
                download(client, from, a, it, waitForComputer = true, 2_097_152_000L)
            }
            return AgentForwardFiles.Fetched(tmp, temporary = true)
        } catch (t: Throwable) {
            tmp.delete()
            throw t
        }
    }

    private fun tooBig(name: String, limit: Long) = Forwards.tooBig(name, limit).message
}
