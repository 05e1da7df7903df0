/*
 * Turns MuteAction into a plain click callback. Each invoke launches a new coroutine in the given
 * scope and runs a new MuteAction there, so the caller never suspends.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.MutableState
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MuteClickHandler(
    private val scope: CoroutineScope,
    private val client: HappierClient,
    private val session: SessionInfo,
    private val muted: Boolean,
    private val errorState: MutableState<String>,
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            MuteAction(client, session, muted, errorState).invoke()
        }
    }
}
