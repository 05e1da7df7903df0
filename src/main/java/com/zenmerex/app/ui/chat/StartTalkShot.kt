/*
 * Asks talks for a shot for the current live talk; no live talk or no shot gives the same Failed
 * message.
 */
package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.voice.TalkShot

internal suspend fun startTalkShot(
  live: () -> LiveTalks.Live?,
  talks: LiveTalks,
): TalkShot {
  val node = live() ?: return TalkShot.Failed("разговор уже закончился")
  return talks.shotForNode(node) ?: TalkShot.Failed("разговор уже закончился")
}
