/*
 * Wraps cancelVoice, with its recorder and sheet state, as a no-argument callback.
 */
package com.zenmerex.app.ui.people

internal class CancelVoiceAction(
    private val recorder: PeopleRecorder,
    private val sheetUi: PeopleChatSheetUi,
) : () -> Unit {
    override fun invoke() = cancelVoice(recorder, sheetUi)
}
