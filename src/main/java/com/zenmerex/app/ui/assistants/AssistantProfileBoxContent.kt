/*
 * Lays out the assistant profile screen inside a BoxWithConstraints as three stacked layers: a
 * scrolling profile body, a top bar over it, and an assistant face shown on top of both. The bar
 * height is measured once and shared: it sets the body's header height and, converted to pixels,
 * lets the header track decide whether to show the bar background. Most parameters pass straight
 * through to the column content. The faceOpen state is shared between the column content and this
 * function: the face shows while it is true, and closing the face resets it.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.platform.ClipboardManager
import androidx.compose.ui.platform.LocalDensity
import com.zenmerex.app.notify.NotifyPolicy
import com.zenmerex.app.ui.people.PeopleProfileBody
import com.zenmerex.app.ui.people.ProfileHeaderTrack
import com.zenmerex.app.ui.people.ProfileTopBar
import com.zenmerex.app.ui.people.profileBarHeight

// Builds the content shown inside the AssistantProfile BoxWithConstraints: the profile body,
// its top bar, and the assistant face that opens when its flag is set.
@Composable
private fun BoxWithConstraintsScope.assistantProfileBoxContent(
    track: ProfileHeaderTrack, profileBody: @Composable ColumnScope.() -> Unit,
    title: String, subtitle: String, forceTop: Boolean, onBack: () -> Unit,
    faceName: String?, faceRole: String?, onEdit: (() -> Unit)?, onDelete: (() -> Unit)?, chat: NotifyPolicy.Chat?, onCall: (() -> Unit)?, onMessage: (() -> Unit)?,
    faceOpen: MutableState<Boolean>,
    onSave: () -> Unit, isEditable: Boolean, items: List<PlainRow>, extras: List<ExtraRow>,
    clipboard: ClipboardManager, onCopy: ((String) -> Unit)?, copyHint: MutableState<String?>,
    menuOpen: MutableState<Boolean>, sheetOpen: MutableState<Boolean>,
    footer: String?, scrollState: MutableState<*>, onRefresh: (() -> Unit)?, onSelect: (() -> Unit)?,
    showHeader: Boolean, showFooter: Boolean, onLoad: (() -> Unit)?, isLoading: Boolean, onRetry: (() -> Unit)?,
    rows: List<AssistantsRepository.ProducedMessage>?, expanded: MutableState<Boolean>,
) {
    // Read here from the box scope, so the column content gets the box's constraint width rather
    // than a width taken from the nested lambda's receiver.
    val maxWidth = this.maxWidth
    val overlay = profileBarHeight()
    // track.under takes pixels, so the dp height is converted with the current density; for
    // example, 56 dp at density 2.75 gives 154 px.
    val overlayPx = with(LocalDensity.current) { overlay.toPx() }
    val under = track.under(overlayPx)
    // In a Box, later children draw above earlier ones, so the body goes first and ends up beneath
    // the bar and the face.
    PeopleProfileBody(
        modifier = Modifier
            .fillMaxSize()
            // Keep the body from drawing outside the box.
            .clipToBounds(),
        columnContent = profileBody,
        headerHeight = overlay,
    ) {
        // The MutableState objects passed here are the same instances held by the caller, so
        // changes made inside the column are seen by this function.
        assistantProfileColumnContent(
            track = track, faceRole = faceRole, title = title, onEdit = onEdit, onDelete = onDelete,
            chat = chat, onCall = onCall, onMessage = onMessage, maxWidth = maxWidth, subtitle = subtitle, profileBody = profileBody,
            faceOpen = faceOpen, faceName = faceName,
            onSave = onSave, isEditable = isEditable, items = items, extras = extras, clipboard = clipboard, onCopy = onCopy, copyHint = copyHint,
            menuOpen = menuOpen, sheetOpen = sheetOpen, footer = footer, scrollState = scrollState, onRefresh = onRefresh, onSelect = onSelect,
            showHeader = showHeader, showFooter = showFooter, onLoad = onLoad, isLoading = isLoading, onRetry = onRetry, rows = rows, expanded = expanded,
        )
    }
    // Overlay top bar with the back chevron; its background shows when forced or while the body
    // is not scrolled under it.
    ProfileTopBar(
        title = title,
        subtitle = subtitle,
        backgroundVisible = forceTop || !under,
        onBack = onBack,
        true,
        true,
    )
    // Composed last so it covers the body and the bar. Setting the flag to false in onClose
    // removes the face on the next recomposition.
    if (faceOpen.value) AssistantFace(title = title, faceName = faceName, onClose = { faceOpen.value = false })
}
