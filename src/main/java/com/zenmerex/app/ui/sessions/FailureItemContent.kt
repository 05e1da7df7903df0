/*
 * Draws one row of a lazy list of failures. invoke first works out whether the item scope or the
 * index changed since the last composition, and skips the whole row when neither did. Otherwise it
 * takes the failure at that index and draws a GroupRow whose content is a FailureRow for the
 * failure's session. The open and dismiss callbacks are remembered per row, and dismissing calls
 * failureStore.hide with that failure. The settings state is read inside the row content, so a new
 * settings value reruns only that content.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.State
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zenmerex.app.core.inbox.InboxFailures
import com.zenmerex.app.core.inbox.InboxModel
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.ui.common.GroupRow

import kotlinx.serialization.json.JsonObject

/**
 * items is indexed by the lazy list's index, while view only supplies the total count given to
 * GroupRow.
 */
class FailureItemContent(
    private val items: List<InboxModel.Failure>,
    private val view: InboxModel.TabView,
    private val onOpen: (String) -> Unit,
    private val failureStore: InboxFailures,
    private val settings: State<JsonObject?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)214@10668L26:LazyDsl.kt#428nma")
        var dirty = changed
        // The bits worth 2 and 4 describe itemScope; only when the caller left them zero is the
        // scope compared here, adding 4 if it differs and 2 if it matches.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        // The bits worth 16 and 32 do the same for index: 32 if it differs, 16 if it matches.
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // The row may skip only when dirty masked by 147 is exactly 146. Example: with changed =
        // 128 and both compares matching, dirty = 128|2|16 = 146, so the row can skip; if index
        // differs, dirty = 128|2|32 = 162, and 162 and 147 = 130, so it runs.
        if (!composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        // Both this traceEventStart and the traceEventEnd at the end are guarded by
        // isTraceInProgress, so trace events are emitted only while a trace is running.
        if (isTraceInProgress()) {
            traceEventStart(
                2039820996,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.itemsIndexed.<anonymous> (LazyDsl.kt:214)",
            )
        }
        // Throws IndexOutOfBoundsException if index is outside items.
        val f =
            items[index]
        // Pairs with endReplaceGroup below; everything drawn for the row sits in this group, so
        // the two calls must stay balanced.
        composer.startReplaceGroup(1174743709)
        sourceInformation(composer, "CN(i,f)*215@13251L157,215@13219L189:InboxScreen.kt#g8p0ph")
        // The row count passed here comes from view.failures, not from items.
        GroupRow(
            index,
            view.failures.size,
            null,
            0.0f,
            rememberComposableLambda(
                1084141013,
                true,
                { rowComposer: Composer, rowChanged: Int ->
                    sourceInformation(
                        rowComposer,
                        "C216@13322L24,216@13357L24,216@13281L101:InboxScreen.kt#g8p0ph",
                    )
                    // The content runs unless rowChanged masked by 3 is exactly 2; for example, 2
                    // allows a skip, while 0 or 3 runs it.
                    if (rowComposer.shouldExecute((rowChanged and 3) != 2, rowChanged and 1)) {
                        if (isTraceInProgress()) {
                            traceEventStart(
                                1084141013,
                                rowChanged,
                                -1,
                                "com.zenmerex.app.ui.sessions.InboxScreen.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (InboxScreen.kt:216)",
                            )
                        }
                        val s = f.session
                        // Reading settings.value here ties this row content to the settings state.
                        val settingsObject = settings.value
                        sourceInformationMarkerStart(rowComposer, -1817537139, "CC(remember):InboxScreen.kt#9igjgp")
                        // Remembered values are read by position, so the two remember blocks must
                        // keep their order; the open callback is rebuilt only when onOpen differs
                        // by equality, f differs by identity, or nothing was stored yet.
                        val openInvalid = rowComposer.changed(onOpen) or rowComposer.changedInstance(f)
                        var openValue = rowComposer.rememberedValue()
                        if (openInvalid || openValue === Composer.Empty) {
                            openValue = openFailureAction(onOpen, f)
                            rowComposer.updateRememberedValue(openValue)
                        }
                        val onOpenFailure = openValue as Function0<Unit>
                        sourceInformationMarkerEnd(rowComposer)
                        sourceInformationMarkerStart(rowComposer, -1817536019, "CC(remember):InboxScreen.kt#9igjgp")
                        // The dismiss callback is rebuilt when failureStore or f is a different
                        // instance; calling it hides that failure through failureStore.
                        val dismissInvalid = rowComposer.changedInstance(failureStore) or rowComposer.changedInstance(f)
                        var dismissValue = rowComposer.rememberedValue()
                        if (dismissInvalid || dismissValue === Composer.Empty) {
                            dismissValue = {
                                failureStore.hide(f)
                                Unit
                            }
                            rowComposer.updateRememberedValue(dismissValue)
                        }
                        val onDismiss = dismissValue as Function0<Unit>
                        sourceInformationMarkerEnd(rowComposer)
                        FailureRow(
                            s,
                            settingsObject,
                            onOpenFailure,
                            onDismiss,
                            rowComposer,
                            SessionInfo.`$stable`,
                        )
                        if (isTraceInProgress()) {
                            traceEventEnd()
                        }
                    } else {
                        rowComposer.skipToGroupEnd()
                    }
                },
                composer,
                54,
            ),
            composer,
            (((dirty and 0x7e) shr 3) and 0xe) or 0x6000,
            12,
        )
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
