/*
 * Describes, per CPU architecture, where to download the node's two components and how to check
 * them, then downloads them with verification. `arch` picks "x64" or "arm64" from the device's
 * preferred ABI, and `ubuntu` and `openCode` turn that into a NodePart with URL, expected SHA-256
 * and size. `fetch` streams the response into a ".part" sibling through `copyChecked`, which
 * hashes while writing, and renames it onto the target only when the hash matches. All downloads
 * share one lazily built OkHttpClient.
 */
package com.zenmerex.app.phonenode

import android.os.Build
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Таблица версий/источников узла.
 *
 * Сборки есть для arm64 и x64:
 *  - x64: ubuntu-base 24.04.5 amd64, opencode v1.19.0 x64-baseline;
 *  - arm64: ubuntu-base 24.04.5 arm64, opencode v1.19.0 arm64.
 */
object NodeParts {

    /** Модуль-синглтон для коннекшн-пула: один OkHttpClient в процессе. */
    private val http: OkHttpClient by lazy {
        OkHttpClient.Builder()
            .connectTimeout(30, TimeUnit.SECONDS)
            .readTimeout(60, TimeUnit.SECONDS)
            .build()
    }

    /** Архитектура устройства для выбора сборок: arm64 или x64. */
    val arch: String
        get() = when {
            // Only the first, preferred ABI is checked. ["x86_64", "x86"] gives "x64", while any
            // other first entry, or an empty array, gives "arm64".
            Build.SUPPORTED_ABIS.firstOrNull()?.startsWith("x86_64") == true -> "x64"
            else -> "arm64"
        }

    /**
     * Any arch value other than "x64" selects the arm64 build, so an unexpected string still
     * returns a part instead of failing.
     */
    fun ubuntu(arch: String = this.arch): NodePart = when (arch) {
        "x64" -> NodePart(
            name = "Ubuntu",
            version = "24.04.5",
            source = NodeSource(
                url = "https://cdimage.ubuntu.com/ubuntu-base/releases/24.04/release/" +
                    "ubuntu-base-24.04.5-base-amd64.tar.gz",
                sha256 = "e77b6f10c2590cef872b33ee9f635a0e3fd1f57fb074c0e52b5c7f56147a0c86",
                size = 30_028_293L,
            ),
        )
        else -> NodePart(
            name = "Ubuntu",
            version = "24.04.5",
            source = NodeSource(
                url = "https://cdimage.ubuntu.com/ubuntu-base/releases/24.04/release/" +
                    "ubuntu-base-24.04.5-base-arm64.tar.gz",
                sha256 = "a91d5a93010193712d346d761372b7c9db6dfcf093893161c64ca107f05914f2",
                size = 29_936_675L,
            ),
        )
    }

    fun openCode(arch: String = this.arch): NodePart = when (arch) {
        "x64" -> NodePart(
            name = "OpenCode",
            version = "1.19.0",
            source = NodeSource(
                url = "https://github.com/anomalyco/opencode/releases/download/v1.19.0/" +
                    "opencode-linux-x64-baseline.tar.gz",
                sha256 = "6334d70db3990721ea454357e9cf2573c8685524ad7769af9d52cbffb7008438",
                size = 60_685_698L,
            ),
        )
        else -> NodePart(
            name = "OpenCode",
            version = "1.19.0",
            source = NodeSource(
                url = "https://github.com/anomalyco/opencode/releases/download/v1.19.0/" +
                    "opencode-linux-arm64.tar.gz",
                sha256 = "e9841d43d3e1a8f36ed2691592d3b8b4fb097e606c8b559a277a1b845840e26b",
                size = 60_493_623L,
            ),
        )
    }

    /**
     * Скачать [part] в [file] с проверкой SHA-256 на лету. [progress] — (скачано, всего).
     * При несовпадении хэша файл удаляется, IOException.
     */
    fun fetch(part: NodePart, file: File, progress: (Long, Long) -> Unit) {
        file.parentFile?.mkdirs()
        // The target path only ever gets content through the rename at the end, after the hash has
        // matched. An interrupted or rejected download never appears under the final name.
        val tmp = File(file.path + ".part")
        val src = part.source
        val request = Request.Builder().url(src.url).build()
        // `use` closes the response even when `copyChecked` throws on a hash mismatch, and that
        // exception also skips the rename.
        http.newCall(request).execute().use { resp ->
            if (!resp.isSuccessful) throw IOException("${part.name}: HTTP ${resp.code}")
            val body = resp.body ?: throw IOException("${part.name}: пустой ответ")
            body.byteStream().use { input -> copyChecked(input, tmp, src, progress) }
        }
        // `renameTo` signals failure by returning false, which is turned into an IOException here.
        // The ".part" file stays on disk in that case.
        if (!tmp.renameTo(file)) throw IOException("${part.name}: не удалось сохранить файл")
    }

    private fun copyChecked(
        input: InputStream,
        out: File,
        source: NodeSource,
        progress: (Long, Long) -> Unit,
    ) {
        // Hashing the same buffer slices that are written means the file never has to be read a
        // second time to verify it.
        val digest = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(64 * 1024)
        var total = 0L
        out.outputStream().use { stream ->
            while (true) {
                val read = input.read(buf)
                if (read < 0) break
                stream.write(buf, 0, read)
                digest.update(buf, 0, read)
                total += read
                // The total passed to `progress` is always the expected size from the table, not a
                // length reported by the server.
                progress(total, source.size)
            }
        }
        // Formatting a negative Byte with "%02x" adds 256, so -1 becomes "ff". This gives the
        // lowercase hex form the table stores.
        val hex = digest.digest().joinToString("") { "%02x".format(it) }
        if (hex != source.sha256) {
            out.delete()
            throw IOException("файл повреждён: SHA-256 $hex вместо ${source.sha256}")
        }
    }
}
