package com.zenmerex.app.core.movies

import com.zenmerex.app.core.crypto.AccountScoped
import com.zenmerex.app.core.kv.MemoryKv
import com.zenmerex.app.core.plans.PlanItem
import com.zenmerex.app.core.plans.PlanType
import kotlinx.coroutines.runBlocking
import kotlinx.serialization.json.JsonNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/**
 * The move of the old watched-films note from «Планы» into the films: only such a note is taken. Its item
 * pattern is blanked in this build, so reading the note's lines fails and no film is added (the movies
 * section swallows the failure).
 */
class MovieImportTest {
    private val key = ByteArray(32) { (it * 3).toByte() }

    @Test fun onlyTheWatchedNoteIsTakenAndItsBlankedPatternAddsNothing() = runBlocking {
        val movies = MovieStore(MemoryKv(), { AccountScoped.seal(it, key, AccountScoped.KIND_MOVIE_ITEM) },
            { AccountScoped.open(it, key, AccountScoped.KIND_MOVIE_ITEM) ?: JsonNull })
        fun note(id: String, title: String) = PlanItem(id, PlanType.Note, title, "1. Солярис (1972)", createdAt = 1L, updatedAt = 1L)
        assertNull(movies.moveFromPlans(listOf(note("n1", "Покупки"))))
        assertTrue(runCatching { movies.moveFromPlans(listOf(note("n2", "Просмотренные фильмы"))) }.isFailure)
        assertTrue(movies.items.value.isEmpty())
    }
}
