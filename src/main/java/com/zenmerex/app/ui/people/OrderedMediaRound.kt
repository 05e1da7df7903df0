/*
 * Composable callable that draws one file of a message as a PeopleRound. The caller passes a
 * TranscribeAt, which is forwarded as the preview tile position. The media target and play item
 * come from the peopleChatContent helpers. The open handler and preview menu are small callable
 * objects, OrderedMediaOpenRef and OrderedMediaPreview, kept with remember. All shared state, such
 * as the saved-file map, the saving list and PeopleChatUi, reaches them only through the captured
 * constructor values.
 */
package com.zenmerex.app.ui.people

import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.video.TranscribeAt

// One round of an ordered media message. While the message is still being prepared the round gets
// no file target and no play item; the open and menu callbacks are remembered against the values
// they capture.
internal class OrderedMediaRound(
    private val file: PeopleFiles.Ref,
    private val preparing: Boolean,
    private val m: People.Message,
    private val messages: List<People.Message>,
    private val messageContents: SessionMessageContents,
    private val client: HappierClient,
    private val sessionId: String,
    private val peerName: String,
    private val meDelegate: State<People.Profile>,
    private val namesDelegate: State<Map<String, String>>,
    private val members: List<People.Member>,
    private val isGroup: Boolean,
    private val savedMapDelegate: State<Map<String, String>>,
    private val saving: SnapshotStateList<PeopleSave>,
    private val ui: PeopleChatUi,
    private val forged: Set<String>,
) : @Composable (Modifier, TranscribeAt) -> Unit {
    /**
     * The round's file and message come from the constructor; only the tile position varies per
     * call.
     */
    @Composable
    override fun invoke(
        modifier: Modifier,
        at: TranscribeAt,
    ) {
        // The target and video are recomputed on every recomposition, not remembered, so they
        // switch from null to real values in the same frame that preparing turns false.
        PeopleRound(
            file = file,
            target = if (preparing) null else peopleChatContentMediaTarget(
                messageContents,
                client,
                peerName,
                file,
                m.id
            ),
            video = if (preparing) null else peopleChatContentPlayItemOf(
                peerName,
                isGroup,
                sessionId,
                messageContents,
                client,
                members,
                meDelegate,
                namesDelegate,
                file,
                m
            ),
            onOpen = remember(
                messages,
                messageContents,
                client,
                sessionId,
                peerName,
                meDelegate,
                namesDelegate,
                members,
                isGroup
            ) {
                // Its remember keys are exactly the values it captures. The same instance is kept
                // across recompositions, which keeps the callback's identity stable, until one of
                // them changes. The message and file are not captured, so the open handler covers
                // the whole message list rather than this one round.
                OrderedMediaOpenRef(
                    messages,
                    messageContents,
                    client,
                    sessionId,
                    peerName,
                    isGroup,
                    members,
                    meDelegate,
                    namesDelegate
                )
            },
            previewTileAt = at,
            previewMenu =
                remember(
                    preparing,
                    savedMapDelegate,
                    saving,
                    ui,
                    file,
                    m,
                    forged,
                    messageContents,
                    peerName,
                    client
                ) {
                    // Preparing is a key, so the menu is rebuilt when preparation ends. The State
                    // holders are keyed by identity, not by their current values, so a change in
                    // the saved map alone does not rebuild the menu.
                    OrderedMediaPreview(
                        preparing,
                        file,
                        m,
                        savedMapDelegate,
                        saving,
                        ui,
                        forged,
                        messageContents,
                        client,
                        peerName
                    )
                },
        )
    }
}
