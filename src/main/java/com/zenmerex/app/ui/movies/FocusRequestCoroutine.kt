package com.zenmerex.app.ui.movies

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusRequester
import kotlinx.coroutines.CoroutineScope
import kotlin.coroutines.Continuation

/** Requests focus unless already focused, and marks it focused when the request does not fail. */
private class FocusRequestCoroutine(private val focused: MutableState<Boolean>, private val focus: FocusRequester) :
    Function2<CoroutineScope, Continuation<Unit>, Any?> {
    override fun invoke(scope: CoroutineScope, continuation: Continuation<Unit>): Any? {
        // Once a request succeeds, later runs never request focus again.
        if (!focused.value) {
            // A throwing request is caught and leaves focused false, so the next run tries again.
            val result = runCatching { focus.requestFocus() }
            if (result.isSuccess) focused.value = true
        }
        return Unit
    }
}
