/*
 * Unpacks gzip-compressed tar archives into a root folder, and reads and writes single files under
 * that root, keeping every resolved path inside it. Each guest path goes through components, which
 * drops empty and "." segments and rejects "..", then through inside, which resolves one segment
 * at a time, refuses symbolic links before the last segment, and checks that the normalized result
 * still starts with the root. extractTar walks 512-byte headers and carries long names, long link
 * targets and pax overrides from a metadata entry to the next real entry, then clears them. The
 * read, copy and skip helpers consume exact byte counts and throw EOFException if the stream ends
 * early.
 */
package com.zenmerex.app.phonenode

import java.io.BufferedInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Path
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.zip.GZIPInputStream
import kotlin.io.path.deleteRecursively

object NodeArchive {
    /**
     * Tar lays out headers and entry data in blocks of this size, so every entry's data is padded
     * up to a multiple of it.
     */
    private const val BLOCK = 512

    /**
     * NOFOLLOW_LINKS tests the path itself, so a dangling symbolic link still counts as existing
     * and is removed; an absent path does nothing.
     */
    @OptIn(kotlin.io.path.ExperimentalPathApi::class)
    fun delete(dir: File) {
        val path = dir.toPath()
        if (Files.exists(path, LinkOption.NOFOLLOW_LINKS)) path.deleteRecursively()
    }

    /**
     * The root is canonicalized so that the startsWith check in inside compares against the real
     * folder; for example "/etc//./hosts" resolves to rootfs/etc/hosts.
     */
    fun guestPath(rootfs: File, path: String): File =
        inside(rootfs.canonicalFile.toPath(), components(path)).toFile()

    /**
     * inside lets the last segment be a symbolic link, so it is refused here before
     * createDirectories could follow it.
     */
    fun guestDir(rootfs: File, path: String): File {
        val target = guestPath(rootfs, path).toPath()
        if (Files.isSymbolicLink(target)) {
            throw IOException("a symbolic link where the node keeps a folder: $path")
        }
        Files.createDirectories(target)
        return target.toFile()
    }

    fun readGuestFile(rootfs: File, path: String): String {
        val file = guestPath(rootfs, path)
        // A missing file, a directory and a symbolic link all give "", so callers cannot tell them
        // apart from an empty file.
        return if (Files.isRegularFile(file.toPath(), LinkOption.NOFOLLOW_LINKS)) file.readText() else ""
    }

    fun writeGuestFile(rootfs: File, path: String, text: String) {
        val file = guestPath(rootfs, path)
        val nio = file.toPath()
        Files.createDirectories(nio.parent)
        // A link at the final spot is removed so that writeText creates a real file instead of
        // writing through the link.
        if (Files.isSymbolicLink(nio)) Files.delete(nio)
        file.writeText(text)
    }

    /**
     * The default into of "" reduces to no segments, so extraction then lands in rootfs itself.
     */
    fun extractTarGz(input: InputStream, rootfs: File, into: String = "") {
        val target = guestDir(rootfs, into)
        // An already buffered stream is reused rather than wrapped a second time.
        val tar = GZIPInputStream(input as? BufferedInputStream ?: BufferedInputStream(input, 65536), 65536)
        tar.use {
            extractTar(it, target)
        }
    }

    private fun extractTar(input: InputStream, target: File) {
        target.mkdirs()
        val root = target.canonicalFile.toPath()
        val header = ByteArray(BLOCK)
        // These three values belong only to the next real entry and are reset after it.
        var pax: Map<String, String> = emptyMap()
        var longName: String? = null
        var longLink: String? = null
        // Ends quietly only at a clean end of stream on a block boundary; a partial header throws.
        while (readFully(input, header)) {
            // An all-zero header block marks the end of the archive.
            if (header.all { it == 0.toByte() }) break
            val size = octal(header, 124, 12)
            val type = header[156].toInt().toChar()
            // 'K' and 'L' entries carry the link target or name of the following entry as their
            // data.
            if (type == 'K') {
                longLink = readText(input, size).trimEnd('\u0000')
                continue
            }
            if (type == 'L') {
                longName = readText(input, size).trimEnd('\u0000')
                continue
            }
            // Global pax headers are skipped, data and padding included.
            if (type == 'g') {
                skip(input, padded(size))
                continue
            }
            if (type == 'x') {
                pax = parsePax(readText(input, size))
                continue
            }
            val prefix = if (text(header, 257, 5) == "ustar") text(header, 345, 155) else ""
            val head = text(header, 0, 100)
            var name = if (prefix.isNotEmpty()) "$prefix/$head" else head
            // The name is taken from the pax "path" first, then from the long name, then from the
            // header.
            pax["path"]?.let { name = it } ?: run { if (longName != null) name = longName!! }
            pax["linkpath"]?.let { longLink = it } ?: run { if (longLink == null) longLink = text(header, 157, 100) }
            pax = emptyMap()
            val parts = components(name)
            // A name that reduces to nothing, such as "./", creates nothing, but its data is still
            // skipped.
            if (parts.isEmpty()) {
                skip(input, padded(size))
                longName = null
                longLink = null
                continue
            }
            val output = inside(root, parts)
            // Regular files are type '0', NUL (old tar) or '7'.
            when {
                type == '5' || (type in "0\u00007" && name.endsWith("/")) -> {
                    Files.createDirectories(output)
                    skip(input, padded(size))
                }
                type in "0\u00007" -> {
                    Files.createDirectories(output.parent)
                    // Removing what is already there stops newOutputStream from writing through an
                    // existing link.
                    Files.deleteIfExists(output)
                    Files.newOutputStream(output).use { copyExactly(input, it, size) }
                    // Only the padding is left to skip here; for example, size 700 pads to 1024,
                    // so 324 bytes are skipped.
                    skip(input, padded(size) - size)
                    applyMode(output.toFile(), octal(header, 100, 8))
                }
                type == '2' -> {
                    Files.createDirectories(output.parent)
                    Files.deleteIfExists(output)
                    Files.createSymbolicLink(output, Paths.get(longLink))
                    skip(input, padded(size))
                }
                type == '1' -> {
                    // The hard-link source is resolved under the same root and copied, not linked;
                    // NOFOLLOW_LINKS copies a link itself.
                    val source = inside(root, components(longLink!!))
                    Files.createDirectories(output.parent)
                    Files.copy(source, output, StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS)
                    skip(input, padded(size))
                }
                else -> skip(input, padded(size))
            }
            longName = null
            longLink = null
        }
    }

    /**
     * For example, "a//./b/" gives [a, b], while "a/../b" throws even though it would stay inside.
     */
    private fun components(name: String): List<String> {
        val parts = name.split('/').filter { it.isNotEmpty() && it != "." }
        if (parts.any { it == ".." }) {
            throw IOException("archive entry outside its folder: $name")
        }
        return parts
    }

    private fun inside(root: Path, parts: List<String>): Path {
        var current = root
        parts.forEachIndexed { index, part ->
            current = current.resolve(part)
            // The last segment may be a link so that callers can inspect it or replace it.
            if (index < parts.lastIndex && Files.isSymbolicLink(current)) {
                throw IOException("a path through a symbolic link: ${parts.joinToString("/")}")
            }
        }
        if (!current.normalize().startsWith(root)) {
            throw IOException("a path outside its folder: ${parts.joinToString("/")}")
        }
        return current
    }

    /**
     * The file is readable by everyone and writable by its owner only, and it is executable by all
     * if any execute bit is set: 0755 has such bits and gives true, while 0644 gives false.
     */
    private fun applyMode(file: File, mode: Long) {
        file.setReadable(true, false)
        file.setWritable(true, true)
        file.setExecutable(mode and 0b001_001_001L != 0L, false)
    }

    /**
     * Each record has the form "LEN key=value\n", and LEN counts the whole record; for example,
     * "16 path=foo/bar\n" yields path to foo/bar.
     */
    private fun parsePax(records: String): Map<String, String> {
        val result = HashMap<String, String>()
        var offset = 0
        while (offset < records.length) {
            val space = records.indexOf(' ', offset)
            if (space <= offset) break
            val length = records.substring(offset, space).toIntOrNull() ?: break
            // The end is clamped so that a wrong length cannot reach past the text.
            val end = (offset + length).coerceAtLeast(space + 1).coerceAtMost(records.length)
            val record = records.substring(space + 1, end).removeSuffix("\n")
            val equals = record.indexOf('=')
            if (equals > 0) result[record.substring(0, equals)] = record.substring(equals + 1)
            if (length < records.length - offset) offset += length else break
        }
        return result
    }

    /**
     * For example, 0 gives 0, 1 and 512 give 512, and 513 gives 1024.
     */
    private fun padded(size: Long) = (size + BLOCK - 1) / BLOCK * BLOCK

    /**
     * The field ends at its first NUL byte or at its fixed width.
     */
    private fun text(b: ByteArray, off: Int, len: Int): String {
        var end = off
        while (end < off + len && b[end].toInt() != 0) end++
        return String(b, off, end - off, Charsets.UTF_8)
    }

    private fun octal(b: ByteArray, off: Int, len: Int): Long {
        // A set high bit marks a base-256 value held big-endian in the remaining bytes; otherwise
        // the field is ASCII octal, for example "00000001750" gives 1000, and a blank field gives
        // 0.
        if (b[off].toInt() and 0x80 != 0) {
            var value = 0L
            for (i in off + 1 until off + len) value = (value shl 8) or (b[i].toLong() and 0xFF)
            return value
        }
        return text(b, off, len).trim().ifEmpty { "0" }.toLong(8)
    }

    /**
     * Returns false only when no byte was read.
     */
    private fun readFully(input: InputStream, buf: ByteArray): Boolean {
        var off = 0
        while (off < buf.size) {
            val n = input.read(buf, off, buf.size - off)
            if (n < 0) {
                if (off == 0) return false
                throw EOFException("truncated archive")
            }
            off += n
        }
        return true
    }

    private fun readText(input: InputStream, size: Long): String {
        val buf = ByteArray(size.toInt())
        if (!readFully(input, buf) && size > 0) throw EOFException("truncated archive")
        skip(input, padded(size) - size)
        return String(buf, Charsets.UTF_8)
    }

    /**
     * Never reads past size, so the padding and the next header stay in the stream.
     */
    private fun copyExactly(input: InputStream, out: OutputStream, size: Long) {
        val buf = ByteArray(65536)
        var left = size
        while (left > 0) {
            val n = input.read(buf, 0, minOf(buf.size.toLong(), left).toInt())
            if (n < 0) throw EOFException("truncated archive")
            out.write(buf, 0, n)
            left -= n
        }
    }

    private fun skip(input: InputStream, n: Long) {
        val scratch = ByteArray(4096)
        var left = n
        while (left > 0) {
            val read = input.read(scratch, 0, minOf(scratch.size.toLong(), left).toInt())
            if (read < 0) throw EOFException("truncated archive")
            left -= read
        }
    }
}
