package com.zenmerex.app.core.movies

import kotlinx.coroutines.Deferred

/**
 * Reverts one answer after it resolves; a null answer or a record no longer present changes
 * nothing.
 */
private suspend fun undoSoon(
    answeredDeferred: Deferred<MovieStore.Answered?>,
    movieStore: MovieStore,
) {
    val answered = answeredDeferred.await() ?: return
    val item = movieStore.items.value[answered.id]?.item ?: return
    val created = answered.created
    when {
        // Ответ снял отметку: отмена возвращает прежнее состояние и отметку.
        created == null && answered.wasUnmarked ->
            if (!item.unmarked) movieStore.store.save(
                item.copy(status = answered.was, unmarked = true),
            )
        // Ответ сменил состояние — отмена вернёт прежнее.
        created == null -> if (item.status != (answered.was ?: MovieStatus.Watched)) {
            // A null earlier status counts as Watched; saving is skipped when the record already
            // holds it.
            movieStore.store.save(item.copy(status = answered.was ?: MovieStatus.Watched))
        }
        // Ответ создал запись, и она не менялась — отмена удалит её.
        item.note == created.note && item.rating == created.rating && item.watched == created.watched ->
            movieStore.store.delete(answered.id, recordNow = true)
        // Запись успела измениться — не удаляем, только ставим «Смотрел».
        else -> movieStore.store.save(item.copy(status = MovieStatus.Watched))
    }
}
