package com.zenmerex.app.ui.people

import androidx.compose.runtime.ProduceStateScope

import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.sync.HappierClient

/**
 * Для своего сообщения в группе запрашивает у клиента, можно ли удалить его у всех,
 * и обновляет состояние.
 */
internal suspend fun ProduceStateScope<ForEveryone>.updateEveryone(
    group: Boolean,
    m: People.Message,
    client: HappierClient,
    sessionId: String,
) {
    // For non-group chats or other people's messages the state is left unchanged.
    if (!group || !m.mine) return
    val allowed = client.allowedForEveryone(sessionId, listOf(m.id))
    // The state is always armed with mine = true, because only your own group messages get this
    // far.
    value = forEveryone(group = group, mine = true, allowedForEveryone = allowed, messageId = m.id, armed = true)
}
