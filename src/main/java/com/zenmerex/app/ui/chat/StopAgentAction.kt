/*
 * Callback that asks controller.act to stop run rid; the lambda calls stopRun with the client and
 * sid that act supplies.
 */
package com.zenmerex.app.ui.chat

private class StopAgentAction(private val controller: ChatController, private val rid: String) : () -> Unit {
    override fun invoke() {
        controller.act("Подагент остановлен") { c, sid -> c.stopRun(sid, rid) }
    }
}
