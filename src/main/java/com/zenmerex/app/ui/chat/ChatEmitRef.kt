/*
 * Adapts the controller's emit method into a plain string callback.
 */
package com.zenmerex.app.ui.chat

internal fun chatEmitRef(controller: ChatController): (String) -> Unit {
    return controller::emit
}
