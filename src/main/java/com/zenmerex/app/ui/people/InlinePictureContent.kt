/*
 * Renders one picture that sits inline in a chat message, with a tap that opens it and a long
 * press that saves it. The constructor takes everything needed, and `invoke` builds two action
 * objects from those values. It hands both actions to `attachmentClicks`, which produces the
 * clickable modifier. That modifier goes on a `Box`, and `PeoplePhoto` draws the image filling the
 * box.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.attachmentClicks

internal class InlinePictureContent(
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
    private val ref: PeopleFiles.Ref,
    private val message: People.Message,
    private val savedMap: State<Map<String, String>>,
    private val saving: SnapshotStateList<PeopleSave>,
    private val forged: Set<String>,
    private val sessionId: String,
) : @Composable (Modifier) -> Unit {
    @Composable
    override fun invoke(modifier: Modifier) {
        // The keys cover every argument the open action receives, so a changed input builds a new
        // action. Otherwise the same instance survives recomposition. `me` and `names` are keyed
        // as State holders, so a change to their current value alone does not rebuild the action.
        val openAction = remember(
            preparing,
            mediaUi,
            savedFiles,
            picker,
            ui,
            wholeGallery,
            client,
            messageContents,
            messages,
            me,
            names,
            members,
            peerName,
            photos,
            ref,
            message,
        ) {
            InlineImageOpenAction(
                preparing = preparing,
                photos = photos,
                ref = ref,
                message = message,
                mediaUi = mediaUi,
                picker = picker,
                ui = ui,
                savedFiles = savedFiles,
                wholeGallery = wholeGallery,
                client = client,
                contents = messageContents,
                messages = messages,
                peerName = peerName,
                members = members,
                me = me,
                names = names,
            )
        }
        // Keyed on exactly the inputs the save action receives. `savedMap`, `saving` and `forged`
        // are keys here but not for the open action, so changes to them leave `openAction`
        // untouched.
        val saveAction = remember(
            preparing,
            savedMap,
            saving,
            ui,
            ref,
            message,
            forged,
            messageContents,
            peerName,
            client,
        ) {
            InlineImageSaveAction(
                preparing = preparing,
                ref = ref,
                message = message,
                savedMap = savedMap,
                saving = saving,
                ui = ui,
                forged = forged,
                contents = messageContents,
                client = client,
                peerName = peerName,
            )
        }
        // Tap opens and long press saves. The tap label text is passed through unchanged to
        // `attachmentClicks`.
        val clicks = attachmentClicks(
            modifier = modifier,
            onTap = openAction,
            onTapLabel = "Открыть",
            onLongPress = saveAction,
        )
        // The box carries the click handling. `matchParentSize` makes the photo take the box's
        // size without contributing to it, so the box is sized by the incoming `modifier`.
        Box(modifier = clicks, contentAlignment = Alignment.TopStart) {
            // The media target is derived from the message contents, client, peer name, this file
            // ref and the message id. `preparing` is forwarded so the photo can reflect that
            // state, and `showMaskPlaceholder` is always true here.
            PeoplePhoto(
                client = client,
                sessionId = sessionId,
                file = ref,
                mediaContent = peopleChatMediaTarget(messageContents, client, peerName, ref, message.id),
                preparing = preparing,
                showMaskPlaceholder = true,
                modifier = Modifier.matchParentSize(),
            )
        }
    }
}
