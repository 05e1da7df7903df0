/*
 * A click callback for one photo in a message. When invoked while the chat is not preparing, it
 * passes everything it captured to openFiles, along with the full photos list and the tapped ref's
 * position in that list, so the viewer opens on that photo inside the whole set.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.core.sync.HappierClient

internal class OpenPhotoAction(
    private val preparing: Boolean,
    private val photos: List<PeopleFiles.Ref>,
    private val ref: PeopleFiles.Ref,
    private val message: People.Message,
    private val mediaUi: PeopleChatMediaUi,
    private val picker: PeoplePicker,
    private val ui: PeopleChatUi,
    private val savedFiles: SavedFiles,
    private val wholeGallery: Boolean,
    private val client: HappierClient,
    private val messageContents: SessionMessageContents,
    private val messages: List<People.Message>,
    private val peerName: String,
    private val members: List<People.Member>,
    private val meState: State<People.Profile?>,
    private val namesState: State<Map<String, String>>,
) : () -> Unit {
    override fun invoke() {
        // indexOf compares refs with equals and returns -1 when ref is not in photos; that -1 is
        // handed to openFiles unchanged. For example, photos [a, b, c] with ref b gives start
        // index 1.
        if (!preparing) openFiles(
            mediaUi, picker, ui, savedFiles, wholeGallery, client, messageContents, messages,
            peerName, members, meState, namesState, photos, photos.indexOf(ref), message.id,
        )
    }
}
