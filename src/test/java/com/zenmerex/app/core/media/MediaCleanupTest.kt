package com.zenmerex.app.core.media

import java.io.File
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/**
 * Sign-out retires the account's media copies: the folder's name is free at once and its files go in the
 * background; a deletion cut short is finished on the next start, and nothing else in the parent is touched.
 */
class MediaCleanupTest {
    @get:Rule val tmp = TemporaryFolder()

    @Test fun retiredCopiesGoAndOnlyUnfinishedOnesAreReaped() = runBlocking {
        val media = tmp.newFolder("media")
        val account = File(media, "acct-1").apply { mkdirs(); File(this, "song.mp3").writeBytes(ByteArray(512)) }
        MediaCleanup.retire(account)!!.join()
        assertFalse(account.exists())
        assertEquals(emptyList<String>(), media.list()!!.toList())
        assertEquals(null, MediaCleanup.retire(account))

        // A deletion the process never finished, a folder that only looks like one, and a live account.
        val cut = File(media, ".cleaning-${UUID.randomUUID()}").apply { mkdirs(); File(this, "a").writeText("x") }
        val alike = File(media, ".cleaning-notes").apply { mkdirs() }
        val live = File(media, "acct-2").apply { mkdirs() }
        MediaCleanup.reapRetired(media).join()
        assertFalse(cut.exists())
        assertTrue(alike.exists() && live.exists())
    }
}
