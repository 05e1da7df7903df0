package com.zenmerex.app.core.movies

import kotlinx.coroutines.CompletableDeferred

/** Результат слияния уходит в [out]; если слияние не завершилось, там окажется false. */
private suspend fun mergeSoon(
    out: CompletableDeferred<Boolean>,
    movieStore: MovieStore,
    keeper: String,
    double: String,
) {
    try {
        out.complete(movieStore.merge(keeper, double))
    } finally {
        // complete ignores later calls, so false lands only when merge threw or was cancelled.
        out.complete(false)
    }
}
