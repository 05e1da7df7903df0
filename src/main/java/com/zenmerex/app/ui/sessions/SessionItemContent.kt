/*
 * Draws one session row of a lazy inbox list as a DecisionCard. invoke checks whether the item
 * scope or index changed and skips the row when neither did. Otherwise it reads the busy and
 * settings state, derives the session's source and held messages, and builds four remembered
 * callbacks plus one for held messages. The coroutine scope, client, feed and the busy and error
 * holders are shared by every row built from the same instance. Each remembered callback is
 * recreated only when one of its keyed inputs changes.
 */
package com.zenmerex.app.ui.sessions

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.sourceInformationMarkerEnd
import androidx.compose.runtime.sourceInformationMarkerStart
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.model.SessionInfo
import com.zenmerex.app.core.sync.HappierClient

import kotlinx.coroutines.CoroutineScope
import kotlinx.serialization.json.JsonObject

/**
 * busyState and errorState are mutable holders passed into the decision actions, while
 * sessionsState and settingsState are only read.
 */
class SessionItemContent(
    private val items: List<SessionInfo>,
    private val onOpen: (String) -> Unit,
    private val coroutineScope: CoroutineScope,
    private val client: HappierClient,
    private val feed: InboxFeed,
    private val sessionsState: State<Map<String, SessionInfo>>,
    private val busyState: MutableState<String?>,
    private val settingsState: State<JsonObject?>,
    private val errorState: MutableState<String?>,
) : Function4<LazyItemScope, Int, Composer, Int, Unit> {
    override fun invoke(
        itemScope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "CN(it)178@8834L22:LazyDsl.kt#428nma")
        var dirty = changed
        // The change flags are encoded the same way as for failure rows: 2 or 4 for itemScope, 16
        // or 32 for index, and a caller-supplied value skips the compare.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(itemScope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when dirty masked by 147 equals 146, meaning both inputs matched and the
        // caller set the bit worth 128.
        if (!composer.shouldExecute((dirty and 147) != 146, dirty and 1)) {
            composer.skipToGroupEnd()
            return
        }
        if (isTraceInProgress()) {
            traceEventStart(
                802480018,
                dirty,
                -1,
                "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:178)",
            )
        }
        // Throws IndexOutOfBoundsException if index is outside items.
        val session =
            items[index]
        // Balanced by endReplaceGroup at the end; every remember block below sits inside this
        // group.
        composer.startReplaceGroup(-1505333958)
        sourceInformation(
            composer,
            "CN(s)*204@12223L16,205@12279L114,206@12432L115,208@12642L71,209@12752L151,204@12149L755:InboxScreen.kt#g8p0ph",
        )
        // Reading busyState and settingsState here makes the row rerun whenever either value
        // changes.
        val busy = busyState.value
        // Recomputed on every run of the row; it is not remembered.
        val source = inboxScreenSourceOf(client, session)
        val settings = settingsState.value
        sourceInformationMarkerStart(composer, 1059821126, "CC(remember):InboxScreen.kt#9igjgp")
        // onOpen is compared by equality and session by identity; the first composition always
        // builds the callback because the slot is still Composer.Empty.
        val openInvalid = composer.changed(onOpen) or composer.changedInstance(session)
        var openValue = composer.rememberedValue()
        if (openInvalid || openValue === Composer.Empty) {
            openValue = openSessionAction(onOpen, session)
            composer.updateRememberedValue(openValue)
        }
        // This local shadows the constructor's onOpen, so from here on onOpen is the remembered
        // no-argument callback passed to DecisionCard.
        val onOpen = openValue as Function0<Unit>
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, 1059823016, "CC(remember):InboxScreen.kt#9igjgp")
        // The decide callback is rebuilt when the scope, client, session or feed is a different
        // instance; remembered slots are read in order, so these blocks must not be reordered or
        // made conditional.
        val decideInvalid = composer.changedInstance(coroutineScope) or composer.changedInstance(client) or
            composer.changedInstance(session) or composer.changedInstance(feed)
        var decideValue = composer.rememberedValue()
        if (decideInvalid || decideValue === Composer.Empty) {
            decideValue = sessionDecisionAction1(client, session, feed, coroutineScope, busyState, errorState)
            composer.updateRememberedValue(decideValue)
        }
        val onDecide = decideValue as Function1<String, Unit>
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, 1059827913, "CC(remember):InboxScreen.kt#9igjgp")
        // Uses the same four keys as the decide callback but its own slot, built by
        // sessionDecisionAction2.
        val manualInvalid = composer.changedInstance(coroutineScope) or composer.changedInstance(client) or
            composer.changedInstance(session) or composer.changedInstance(feed)
        var manualValue = composer.rememberedValue()
        if (manualInvalid || manualValue === Composer.Empty) {
            manualValue = sessionDecisionAction2(client, session, feed, coroutineScope, busyState, errorState)
            composer.updateRememberedValue(manualValue)
        }
        val onManual = manualValue as Function1<String, Unit>
        sourceInformationMarkerEnd(composer)
        // Recomputed from the session on every run, with no remembering.
        val held = heldMessages(session)
        sourceInformationMarkerStart(composer, 1059834589, "CC(remember):InboxScreen.kt#9igjgp")
        // Keyed only on sessionsState by equality, so a new session alone does not rebuild onHeld.
        val heldInvalid = composer.changed(sessionsState)
        var heldValue = composer.rememberedValue()
        if (heldInvalid || heldValue === Composer.Empty) {
            heldValue = sessionHeldAction(sessionsState)
            composer.updateRememberedValue(heldValue)
        }
        val onHeld = heldValue as Function1<String, Unit>
        sourceInformationMarkerEnd(composer)
        sourceInformationMarkerStart(composer, 1059838189, "CC(remember):InboxScreen.kt#9igjgp")
        // Keyed like the other decision callbacks; the callback it yields takes two strings.
        val answerInvalid = composer.changedInstance(coroutineScope) or composer.changedInstance(client) or
            composer.changedInstance(session) or composer.changedInstance(feed)
        var answerValue = composer.rememberedValue()
        if (answerInvalid || answerValue === Composer.Empty) {
            answerValue = sessionDecisionAction3(client, session, feed, coroutineScope, busyState, errorState)
            composer.updateRememberedValue(answerValue)
        }
        val onAnswer = answerValue as Function2<String, String, Unit>
        sourceInformationMarkerEnd(composer)
        // DecisionCard receives the session, the current busy value, the source, the settings and
        // all five callbacks.
        DecisionCard(
            session,
            busy,
            source,
            settings,
            onOpen,
            onDecide,
            onManual,
            held,
            onHeld,
            onAnswer,
            composer,
            SessionInfo.`$stable`,
            0,
        )
        // Closes the row's replace group opened above, before tracing ends.
        composer.endReplaceGroup()
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
