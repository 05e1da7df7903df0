package com.zenmerex.app.core.people

import com.zenmerex.app.core.model.ForwardedMessage

/**
 * Author shown on a forwarded row: for the viewer's own message their name
 * (an empty string when it is missing or blank), otherwise the message's
 * author.
 */
internal object PeopleForwards {
    fun authorOf(m: ForwardedMessage, myName: String?): String? =
        if (m.mine) myName?.ifBlank { null } ?: "" else m.author
}
