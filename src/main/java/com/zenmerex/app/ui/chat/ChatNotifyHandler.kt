/*
 * Binds setChatNotify to one controller as a policy-taking callback.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.notify.NotifyPolicy

fun chatNotifyHandler(controller: ChatController): (NotifyPolicy.Chat) -> Unit =
    { setChatNotify(controller, it) }
