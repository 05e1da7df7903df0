package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlin.coroutines.cancellation.CancellationException

/**
 * Saves the picked avatar [pack] (null: none) for the assistant [key]; on success closes the sheet,
 * on failure hands the error text to [errorOut]. [savingOut] gets false at the end either way.
 */
internal suspend fun saveAvatar(
    client: HappierClient,
    key: String,
    pack: String?,
    onClose: () -> Unit,
    errorOut: (String) -> Unit,
    savingOut: (Boolean) -> Unit,
) {
    try {
        client.setAssistantAvatar(key, pack)
        onClose()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        errorOut(ErrorText.of(e, "не сохранилось"))
    } finally {
        savingOut(false)
    }
}
