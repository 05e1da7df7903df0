package com.zenmerex.app.ui.chat

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.launch

/** The watchers [LiveTalks] starts for a live talk; runs until the scope is cancelled. */
internal suspend fun CoroutineScope.startLiveTalksStarted(talks: LiveTalks, live: LiveTalks.Live) {
                // First launch: count it, hide the tooltip for good, and show the panel.
                launch {
                    // Counted once per start of these watchers, before the tooltip and panel
                    // updates below.
                    talks.countLiveTalk()
                    live.tooltipShown.value = true
                    // An already expanded panel is left alone, and rec1 is then not touched.
                    if (!live.talk.expanded.value) {
                        // rec1 opens only when the mic is enabled, and before the panel is
                        // expanded.
                        if (live.talk.micEnabled) live.talk.rec1.opened.value = true
                        live.talk.expanded.value = true
                    }
                }
                // Fold a tap into the in-flight one; the first starts it.
                launch {
                    // start() runs only when the folded flag rises to true. Taps while either flag
                    // is already true emit nothing new. A drop to false cancels a start still
                    // suspended here.
                    live.talk.startRequested.combine(live.talk.starting) { req, starts -> req || starts }
                        .distinctUntilChanged()
                        .collectLatest { on -> if (on) live.engine.start() }
                }
                // Coming up with a bot other than Claude ends it for good.
                launch {
                    // combine waits until both flows have emitted once. A null speaker or the main
                    // thread never triggers the switch.
                    live.sendThreadId
                        .filterNotNull()
                        .distinctUntilChanged()
                        .combine(live.speaker, ::Pair)
                        .collectLatest { (id, bot) ->
                            if (bot != null && bot.engine.id != Models.CLAUDE_CODE && id != Thread.MAIN_ID) {
                                talks.alwaysThinkLive()
                            }
                        }
                }
                // Dialing either bot for real disarms the tooltip forever.
                launch {
                    // Each change to the enabled servers or the speaker re-checks both ways of
                    // disarming.
                    combine(live.enabledToolServers, live.speaker, ::Pair).collectLatest { (enabled, chat) ->
                        val on = live.server.id() in enabled
                        if (on) live.tooltipArmed.value = false
                        if (chat?.isGemini == true && live.server.defaultHost()) live.tooltipArmed.value = false
                    }
                }
                // Follow the talk's phase, the panel's expansion and the offered remedy together.
                combine(live.talk.phase, live.expanded, live.talk.remedy) { phase, expanded, remedy ->
                    Triple(phase, expanded, remedy)
                }
                    .distinctUntilChanged()
                    .collectLatest { (phase, expanded, remedy) ->
                        talks.updateRemedy(live, phase, expanded, remedy)
                    }
}
