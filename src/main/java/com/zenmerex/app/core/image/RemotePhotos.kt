package com.zenmerex.app.core.image

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.crypto.Crypto
import com.zenmerex.app.core.net.HttpException
import com.zenmerex.app.platform.writeReplacing
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/**
 * Photos fetched by URL, cached on disk under the hex SHA-256 of the URL.
 */
object RemotePhotos {

    /** The cache directory; while null, nothing is cached on disk. */
    @Volatile
    var dir: File? = null

    /** Waits between fetches of one image; the last one repeats until it arrives. */
    val RETRY_PAUSES = listOf(2_000L, 5_000L, 15_000L, 30_000L, 60_000L)

    /** The bytes behind [url], served from disk when an earlier fetch left them there. */
    suspend fun bytes(
        url: String,
        fetch: suspend (String) -> ByteArray,
        pauses: List<Long> = RETRY_PAUSES,
    ): ByteArray? {
        val cached = fileOf(url)
        if (cached != null && cached.isFile) {
            val bytes = runCatching(cached::readBytes).getOrNull()
            // An empty or unreadable cached file counts as a miss and is fetched again.
            if (bytes != null && bytes.isNotEmpty()) return bytes
        }
        var tries = 0
        while (true) {
            try {
                val response = fetch(url)
                // A failed cache write is ignored; the fetched bytes are still returned.
                if (cached != null) runCatching { cached.writeReplacing(response) }
                return response
            } catch (e: CancellationException) {
                throw e
            } catch (e: HttpException) {
                // Other client errors are final; 408 and 429, like server errors, may pass on a
                // later try.
                if (e.code in 400..499 && e.code != 408 && e.code != 429) {
                    AppLog.w("RemotePhotos", "a photo was refused: ${e.code}")
                    return null
                }
                // Only the first failure is logged, so endless retries do not flood the log.
                if (tries == 0) {
                    AppLog.w("RemotePhotos", "a photo did not load, trying again: ${e.code}")
                }
            } catch (e: Exception) {
                // Any other failure is retried after the next pause.
                if (tries == 0) {
                    AppLog.w("RemotePhotos", "a photo did not load, trying again: ${e::class.simpleName}")
                }
            }
            // Past the end of pauses the last one repeats: by default the eighth wait is 60 000
            // ms. pauses must not be empty.
            delay(pauses[minOf(tries, pauses.size - 1)])
            tries++
        }
    }

    /** [bytes] as a cached file; [refresh] drops the cached copy first. */
    suspend fun file(
        url: String,
        fetch: suspend (String) -> ByteArray,
        refresh: Boolean = false,
        pauses: List<Long> = RETRY_PAUSES,
    ): File? {
        val cached = fileOf(url) ?: return null
        // Deleted before calling bytes, which would otherwise serve the stale copy.
        if (refresh) cached.delete()
        val bytes = bytes(url, fetch, pauses) ?: return null
        if (!cached.isFile) runCatching { cached.writeReplacing(bytes) }
        return cached.takeIf(File::isFile)
    }

    private fun fileOf(url: String): File? {
        val cacheDir = dir ?: return null
        val name = Crypto.sha256(url.encodeToByteArray())
            .joinToString(separator = "") { byte -> "%02x".format(byte) }
        return File(cacheDir, name)
    }
}
