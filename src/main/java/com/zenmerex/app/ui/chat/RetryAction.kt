/*
 * A callback that calls controller.retry with the captured id each time it is invoked.
 */
package com.zenmerex.app.ui.chat

/** Повторить отправку по id. */
internal class RetryAction(private val controller: ChatController, private val id: String) : (() -> Unit
) {
    override fun invoke() = retry()

    private fun retry() {
        controller.retry(id)
    }
}
