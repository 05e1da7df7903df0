package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.SessionInfo

/** Запоминает сессию, выбранную для удаления. */
internal class SetDeletingAction(
    private val session: SessionInfo,
    private val deleting: MutableState<SessionInfo>,
) : () -> Unit {
    /**
     * Usable directly as a () -> Unit click handler; the write happens in invoke().
     */
    override fun invoke() { deleting.value = session }
}
