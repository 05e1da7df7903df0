package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.PermissionOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * A tap on permission [option] of the rights page: the current one changes nothing, a dangerous one
 * asks first through [confirm], any other is saved for the chat at once, with [saving] held while
 * it runs and the reason of a failure handed to [failure].
 */
internal fun selectPermission(
    current: String?,
    option: PermissionOption,
    confirm: (Boolean) -> Unit,
    client: HappierClient,
    info: SessionInfo,
    scope: CoroutineScope,
    saving: (Boolean) -> Unit,
    failure: (String?) -> Unit,
) {
    if (current == option.id) return
    if (option.dangerous) {
        confirm(true)
        return
    }
    saving(true)
    failure(null)
    scope.launch {
        try {
            rightsSetPermission(client, info, option)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            failure(ErrorText.of(e, "проверьте связь"))
        } finally {
            saving(false)
        }
    }
}
