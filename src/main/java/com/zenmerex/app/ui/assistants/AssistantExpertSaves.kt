package com.zenmerex.app.ui.assistants

import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import java.time.LocalTime
import kotlin.coroutines.cancellation.CancellationException

/** Saves the assistants' sleep hour; a failure goes to [onError]. [chosen] is cleared at the end,
 *  so the picker shows the saved value again. */
internal suspend fun saveSleepTime(
    client: HappierClient,
    time: LocalTime?,
    onError: (String) -> Unit,
    chosen: (LocalTime?) -> Unit,
) {
    try {
        client.setAssistantSleepTime(time)
    } catch (e: CancellationException) {
        throw e
    } catch (e: Exception) {
        onError(ErrorText.of(e, "нет связи с сервером"))
    } finally {
        chosen(null)
    }
}

/** Saves the browser switch of the assistant [key]; a failure goes to [onError]. [pending] is
 *  cleared at the end, so the switch shows the saved value again. */
internal suspend fun saveAssistantBrowser(
    client: HappierClient,
    key: String,
    on: Boolean,
    onError: (String) -> Unit,
    pending: (Boolean?) -> Unit,
) {
    try {
        client.setAssistantBrowser(key, on)
    } catch (e: Exception) {
        onError(ErrorText.of(e, "нет связи с сервером"))
    } finally {
        pending(null)
    }
}
