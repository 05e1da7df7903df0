package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.model.MessageButton

/** Wires the row's reminder buttons to putting the reminder through the controller. */
internal class ReminderAction(private val controller: com.zenmerex.app.ui.chat.ChatController) : (MessageButton.Reminder) -> Unit {
    /**
     * Every reminder button on the row goes through the same controller.
     */
    override fun invoke(reminder: MessageButton.Reminder) = chatScreenBodyPutReminder(controller, reminder)
}
