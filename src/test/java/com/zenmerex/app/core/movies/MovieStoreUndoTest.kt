/*
 * Drives MovieStore over an in-memory key-value store whose values are sealed and opened with
 * AccountScoped under a fixed key. It checks three things: an answer on an existing film changes
 * its status, undoing that answer brings the earlier status back both in memory and for a fresh
 * store that reloads the same data, and undoing a film's first answer removes the film. Answers
 * and undos come back as deferred work that runs on a background scope, which the test cancels at
 * the end.
 */
package com.zenmerex.app.core.movies

import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.kv.MemoryKv
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import kotlinx.serialization.json.JsonNull
import org.junit.Assert.assertEquals
import org.junit.Test

/** Editing a film's status from the deck or its page, and taking the edit back, through MovieStore's queue. */
class MovieStoreUndoTest {
    private val key = ByteArray(32) { (it * 7).toByte() }

    @Test fun aStatusEditIsKeptAndItsUndoRestoresTheEarlierStatus() = runBlocking {
        val kv = MemoryKv()
        val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)
        // Each call builds a new MovieStore over the same kv, so a second instance that loads it
        // sees only what the first one wrote there.
        fun store() = MovieStore(
            kv, { AccountScoped.seal(it, key, AccountScoped.KIND_MOVIE_ITEM) },
            { AccountScoped.open(it, key, AccountScoped.KIND_MOVIE_ITEM) ?: JsonNull }, background = scope,
        )
        try {
            val movies = store()
            val film = FoundMovie("Солярис", year = 1972, wikidata = 11000L)
            val added = movies.answerSoon(film, MovieStatus.Want, null).await()!!
            assertEquals(MovieStatus.Want, movies.items.value[added.id]!!.item.status)
            // Passing added.id makes this an edit of the existing film, and the result's was field
            // holds the status from before the edit: Want here.
            val edit = movies.answerSoon(film, MovieStatus.Watched, added.id)
            assertEquals(MovieStatus.Want, edit.await()!!.was)
            assertEquals(MovieStatus.Watched, movies.items.value[added.id]!!.item.status)
            movies.undoSoon(edit)
            // undoSoon returns without waiting, so the test polls every 10 ms, for at most 5 s,
            // until the status reads Want again.
            withTimeout(5_000) { while (movies.items.value[added.id]?.item?.status != MovieStatus.Want) delay(10) }
            movies.flush()
            // The account keeps the restored status: another device reads it back.
            assertEquals(MovieStatus.Want, store().also { it.load() }.items.value[added.id]!!.item.status)
            // Undoing the first answer removes the film it added.
            val second = movies.answerSoon(film.copy(title = "Сталкер", wikidata = 12000L), MovieStatus.Want, null)
            // An answer with no id adds a film, so its result carries created.
            val created = second.await()!!.created!!
            movies.undoSoon(second)
            withTimeout(5_000) { while (movies.items.value[created.id] != null) delay(10) }
            // After the second film is undone, only the first film is left in the store.
            assertEquals(listOf(added.id), movies.items.value.keys.toList())
        } finally {
            // Cancelling the supervisor job stops the store's background coroutines so they do not
            // outlive the test.
            scope.coroutineContext[Job]!!.cancelAndJoin()
        }
    }
}
