/*
 * Turns a URL found in a message into an inline picture, but only when the URL matches one of the
 * message's content files. A match yields an `InlinePicture` whose content is a fresh
 * `InlinePictureContent` for that file. Unmatched URLs yield null.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.InlinePicture

/**
 * A `(String) -> InlinePicture?` function object. Apart from `contentFiles`, which is only used
 * for lookup, it holds exactly the arguments `InlinePictureContent` needs, minus the per-URL
 * `ref`.
 */
internal class InlinePictureResolver(
    private val contentFiles: List<PeopleFiles.Ref>,
    private val preparing: Boolean,
    private val mediaUi: PeopleChatMediaUi,
    private val savedFiles: SavedFiles,
    private val picker: PeoplePicker,
    private val ui: PeopleChatUi,
    private val wholeGallery: Boolean,
    private val client: HappierClient,
    private val messageContents: SessionMessageContents,
    private val messages: List<People.Message>,
    private val me: State<People.Profile>,
    private val names: State<Map<String, String>>,
    private val members: List<People.Member>,
    private val peerName: String,
    private val photos: List<PeopleFiles.Ref>,
    private val message: People.Message,
    private val savedMap: State<Map<String, String>>,
    private val saving: SnapshotStateList<PeopleSave>,
    private val forged: Set<String>,
    private val sessionId: String,
) : (String) -> InlinePicture? {
    override fun invoke(url: String): InlinePicture? {
        // Returns null at once when `pictureFor` finds no file for `url` among `contentFiles`, so
        // no picture is built for that URL.
        val ref = PeopleFiles.pictureFor(url, contentFiles) ?: return null
        // Width and height fall back to 4 and 3 independently when unknown. A ref with neither
        // yields 4 by 3, while a ref with width 1200 and no height yields 1200 by 3. The preview
        // is the file's name.
        return InlinePicture(
            preview = ref.name,
            width = ref.width ?: 4,
            height = ref.height ?: 3,
            content = InlinePictureContent(
                preparing = preparing,
                mediaUi = mediaUi,
                savedFiles = savedFiles,
                picker = picker,
                ui = ui,
                wholeGallery = wholeGallery,
                client = client,
                messageContents = messageContents,
                messages = messages,
                me = me,
                names = names,
                members = members,
                peerName = peerName,
                photos = photos,
                ref = ref,
                message = message,
                savedMap = savedMap,
                saving = saving,
                forged = forged,
                sessionId = sessionId,
            ),
        )
    }
}
