package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.TalkShot
import kotlin.jvm.internal.Ref

private suspend fun startTalkShot(
  live: Ref.ObjectRef<LiveTalks.Live?>,
  talks: LiveTalks,
): TalkShot {
  // A finished talk and a node without a shot fail alike.
  val node = live.element ?: return TalkShot.Failed("разговор уже закончился")
  return talks.shotForNode(node) ?: TalkShot.Failed("разговор уже закончился")
}
