package com.zenmerex.app.ui.chat

import com.zenmerex.app.notify.NotifyPolicy

/** This chat's notification override in the account's [NotifyPolicy]; null follows the global mode. */
fun setChatNotify(controller: ChatController, choice: NotifyPolicy.Chat?) =
    controller.act("Уведомления чата изменены") { client, sid ->
        client.updateAccountSettings { settings -> NotifyPolicy.into(settings, NotifyPolicy.of(settings).withChat(sid, choice)) }
    }
