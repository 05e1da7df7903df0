package com.zenmerex.app.ui.term

import androidx.compose.runtime.DisposableEffectResult
import com.zenmerex.app.core.sync.AgentSignIn
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Отменяет сессию входа при уходе с экрана — на отдельном скоупе и в NonCancellable-контексте.
 */
class SessionDisposable(private val session: AgentSignIn.Session) : DisposableEffectResult {
    override fun dispose() {
        // dispose() cannot suspend, so cancel() runs in a coroutine on a new scope of its own.
        // NonCancellable lets it finish even if that coroutine is cancelled.
        CoroutineScope(Dispatchers.Default).launch {
            withContext(NonCancellable) { session.cancel() }
        }
    }
}
