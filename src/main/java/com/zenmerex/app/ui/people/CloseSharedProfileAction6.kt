/*
 * Stores chat and media UI, then delegates to peopleChatContentCloseSharedProfile each time it
 * runs.
 */
package com.zenmerex.app.ui.people

private class CloseSharedProfileAction6(
    private val ui: PeopleChatUi,
    private val mediaUi: PeopleChatMediaUi,
) : () -> Unit {
    override fun invoke() {
        peopleChatContentCloseSharedProfile(ui, mediaUi)
    }
}
