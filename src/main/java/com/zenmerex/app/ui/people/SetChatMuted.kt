package com.zenmerex.app.ui.people

import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.notify.NotifyPolicy
import kotlin.coroutines.cancellation.CancellationException

/**
 * Переключает глушение беседы в серверной [NotifyPolicy]: если беседа заглушена, правило
 * снимается, иначе ставится [NotifyPolicy.Chat.Mute]. Ошибка уходит в onError.
 */
suspend fun setChatMuted(client: HappierClient, info: SessionInfo, muted: Boolean, onError: (String) -> Unit) {
    try {
        // The policy is rebuilt from the account handed to the lambda.
        client.updateAccountSettings { account ->
            val policy = NotifyPolicy.of(account)
                .withChat(info.id, if (muted) null else NotifyPolicy.Chat.Mute)
            NotifyPolicy.into(account, policy)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        onError(ErrorText.of(e, "Не получилось"))
    }
}
