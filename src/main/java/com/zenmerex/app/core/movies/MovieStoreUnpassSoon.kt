/*
 * Reverts a key's pass by re-saving the earlier pass, or deleting it otherwise.
 */
package com.zenmerex.app.core.movies

private suspend fun unpassSoon(was: MoviePass?, key: String, movieStore: MovieStore) {
    if (was != null && was.key == key) {
        // The saved time stays above the earlier updatedAt even if the clock lags: updatedAt 500,
        // now 400 saves 501.
        movieStore.passStore.save(
            was.copy(
                updatedAt = maxOf(movieStore.now(), was.updatedAt + 1),
            ),
        )
    } else {
        movieStore.passStore.delete(MoviePass.idOf(key), recordNow = true)
    }
}
