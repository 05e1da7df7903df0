/*
 * Checks writeReplacing and lockFile on a temp directory. A second write leaves only its own text,
 * with no .tmp file behind, even though the cache folder did not exist before the first write.
 * While lockFile(lock, true) is held, lockFile(lock, false) gives null until the holder is closed.
 */
package com.zenmerex.app.platform

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test

class FileWritesTest {
    @Test
    fun replacingWriteLeavesOnlyTheNewTextAndALockIsHeldOnce() {
        val dir = createTempDirectory("zenmerex-files-")
        val file = File(dir, "cache/data.json")
        writeReplacing(file, "{\"v\":1}")
        writeReplacing(file, "{\"v\":2}")
        assertEquals("{\"v\":2}", file.readText())
        assertFalse(File(file.path + ".tmp").exists())

        val lock = File(dir, ".lock")
        val held = lockFile(lock, true)
        assertNotNull(held)
        assertNull(lockFile(lock, false))
        held!!.close()
        lockFile(lock, false).use { assertNotNull(it) }
        dir.deleteRecursively()
    }
}
