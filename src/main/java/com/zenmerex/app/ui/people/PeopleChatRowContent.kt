/*
 * Draws one People chat timeline row. The class holds every value the row needs, and invoke
 * installs a row-scoped UriHandler and the inline images as CompositionLocals before composing
 * PeopleChatRowBody with the same values plus the caller's row modifier. File links are resolved
 * by position: PeopleFileLinks.indexOf turns the URI into an index into contentFiles, and that one
 * file opens on its own through openFiles. Links that are not file links fall through to the
 * mention handler.
 */
package com.zenmerex.app.ui.people

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.platform.LocalUriHandler
import androidx.compose.ui.platform.UriHandler
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.runtime.CompositionLocalProvider

import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.contracts.MessageContent
import com.zenmerex.app.core.model.Reaction
import com.zenmerex.app.core.model.ReplyRef
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.model.SessionMessageContents
import com.zenmerex.app.core.people.MessageChanges
import com.zenmerex.app.core.people.People
import com.zenmerex.app.core.people.PeopleFileLinks
import com.zenmerex.app.core.people.PeopleFiles
import com.zenmerex.app.core.people.SavedFiles
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.BubbleAttachment
import com.zenmerex.app.ui.chat.ChatBottomFollow
import com.zenmerex.app.ui.chat.InlineImages
import com.zenmerex.app.ui.chat.LocalInlineImages
import com.zenmerex.app.ui.emoji.EmojiKeyboardState

import kotlinx.coroutines.CoroutineScope

import kotlin.collections.getOrNull

/**
 * Renders one timeline row with its own [UriHandler] CompositionLocal: a link to one of the
 * message's files opens that file in the viewer (unless the chat is still preparing), and any
 * other link is passed on to the mention link handler.
 */
internal class PeopleChatRowContent(
    private val message: People.Message,
    private val mentionLinks: UriHandler,
    private val contentFiles: List<PeopleFiles.Ref>,
    private val inlineImages: InlineImages,
    private val preparing: Boolean,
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
    private val item: PeopleFeed.Item,
    private val isGroup: Boolean,
    private val content: MessageContent?,
    private val readByFriend: Long,
    private val onReply: () -> Unit,
    private val notForwarded: String,
    private val forged: Set<String>,
    private val draftState: MutableState<TextFieldValue>,
    private val replyToState: MutableState<ReplyRef?>,
    private val scope: CoroutineScope,
    private val sessionId: String,
    private val orderedMedia: List<BubbleAttachment>,
    private val filmCards: List<BubbleAttachment>,
    private val list: List<Reaction>,
    private val session: SessionInfo,
    private val readUpTo: Map<String, Long>,
    private val memberIds: List<String>,
    private val reactionEmoji: EmojiKeyboardState,
    private val outageOf: Assistants.Assistant?,
    private val feed: List<PeopleFeed.Item>,
    private val bottomFollow: ChatBottomFollow,
    private val listState: LazyListState,
    private val field: FocusRequester,
    private val savedMapState: State<Map<String, String>>,
    private val saving: SnapshotStateList<PeopleSave>,
    private val gone: MessageChanges.Gone,
    private val seen: Set<String>,
    private val onOpenChat: (String) -> Unit,
) {
    // Must be called from composition. Each call reads the current constructor values, so a new
    // instance with new values redraws the body with them.
    @Composable
    operator fun invoke(rowModifier: Modifier, hairline: Dp) {
        // Rebuilt only when the message id, the mention handler, the file list or the preparing
        // flag changes, so between those changes every recomposition of the row reuses the same
        // handler object.
        val opener = remember(message.id, mentionLinks, contentFiles, preparing) {
            // The handler captures the other constructor values (picker, messages, meState and the
            // rest) from the instance that existed when it was last built. These are not remember
            // keys, so a change to only those values keeps the earlier handler.
            object : UriHandler {
                override fun openUri(uri: String) {
                    // A null result means the URI is not a file link. In that case the URI goes to
                    // mentionLinks exactly as received.
                    val file = PeopleFileLinks.indexOf(uri)
                    // A file index outside contentFiles makes getOrNull return null, and the click
                    // then does nothing. It is not sent to the mention handler either. For
                    // example, with two files, a link for index 3 is dropped. A valid index while
                    // preparing is dropped the same way.
                    if (file == null) mentionLinks.openUri(uri)
                    else contentFiles.getOrNull(file)
                        ?.takeIf { !preparing }
                        ?.let {
                            // Unlike OpenPhotoAction, which passes the whole photo list with the
                            // tapped position, this opens a single-item list at index 0, so the
                            // viewer shows only the linked file.
                            openFiles(
                                mediaUi, picker, ui, savedFiles, wholeGallery, client,
                                messageContents, messages, peerName, members, meState,
                                namesState, listOf(it), 0, message.id,
                            )
                        }
                }
            }
        }
        // Composables under PeopleChatRowBody that read LocalUriHandler, such as linked text,
        // receive opener instead of the outer handler. LocalInlineImages is set to this row's
        // inlineImages for the same subtree.
        CompositionLocalProvider(LocalUriHandler provides opener, LocalInlineImages provides inlineImages) {
            // The body gets the same preparing flag as preparingPeople and the same contentFiles
            // list that the link handler indexes into.
            PeopleChatRowBody(
                message = message,
                item = item,
                isGroup = isGroup,
                content = content,
                members = members,
                readByFriend = readByFriend,
                messageContents = messageContents,
                onReply = onReply,
                ui = ui,
                peerName = peerName,
                notForwarded = notForwarded,
                forged = forged,
                draftState = draftState,
                replyToState = replyToState,
                scope = scope,
                client = client,
                sessionId = sessionId,
                orderedMedia = orderedMedia,
                filmCards = filmCards,
                list = list,
                session = session,
                readUpTo = readUpTo,
                memberIds = memberIds,
                reactionEmoji = reactionEmoji,
                outageOf = outageOf,
                rowModifier = rowModifier,
                messages = messages,
                feed = feed,
                bottomFollow = bottomFollow,
                listState = listState,
                field = field,
                meState = meState,
                namesState = namesState,
                savedMapState = savedMapState,
                saving = saving,
                preparingPeople = preparing,
                gone = gone,
                seen = seen,
                contentFiles = contentFiles,
                onOpenChat = onOpenChat,
            )
        }
    }
}
