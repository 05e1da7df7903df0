package com.hrm.latex.renderer.font

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import com.hrm.latex.renderer.model.LatexFontFamilies
import com.hrm.latex.renderer.model.systemLatexFontFamilies
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async

/**
 * One-shot async holder for the library's default [LatexFontFamilies].
 *
 * Contract: [families] is `val` and never null — from construction it equals the
 * system fallback, and it is replaced (via an observable snapshot write) with the
 * loaded families once [load] completes or fails.
 * [await] returns the same datum as [families] after the load resolves (loads at most once).
 * Any Exception from [load] is swallowed: [onFailure] is notified and [families] keeps
 * the fallback. CancellationException is rethrown.
 */
class DefaultFontLoader(
    private val scope: CoroutineScope,
    private val load: suspend () -> LatexFontFamilies,
    private val onFailure: (Exception) -> Unit = {},
) {
    private val fallback: LatexFontFamilies = systemLatexFontFamilies()

    // Snapshot state, so composables that read families recompose when the loaded fonts replace
    // the fallback.
    private val familiesState: MutableState<LatexFontFamilies> = mutableStateOf(fallback)

    val families: LatexFontFamilies get() = familiesState.value

    private fun setFamilies(families: LatexFontFamilies) {
        familiesState.value = families
    }

    // Lazy makes the load start at most once. Whichever of start or await touches it first
    // launches it, and both share this Deferred.
    private val request: Deferred<LatexFontFamilies> by lazy {
        scope.async {
            // A failed load falls back to the system families; cancellation propagates.
            val families = try {
                load()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                onFailure(e)
                fallback
            }
            // Written before returning, so families already matches what await yields.
            setFamilies(families)
            families
        }
    }

    /** Launch the best-effort load and update [families] (no-op if already started). */
    fun start() {
        request
    }

    /** Suspend until the load resolves; returns the same datum as [families] (success, fallback on failure). */
    suspend fun await(): LatexFontFamilies = request.await()
}
