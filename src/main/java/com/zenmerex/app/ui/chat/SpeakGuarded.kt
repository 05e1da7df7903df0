package com.zenmerex.app.ui.chat

import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.ChatItem
import com.zenmerex.app.core.voice.MachineTts
import com.zenmerex.app.core.voice.Speaker
import com.zenmerex.app.core.voice.SpeechNodes
import kotlinx.coroutines.launch

/**
 * Speak one reply, but only while it is still permitted and only for the
 * chat it was meant for: once another chat is selected, nothing is spoken.
 */
internal suspend fun speakGuarded(
  permitted: () -> Boolean,
  controller: ChatController,
  sessionId: String?,
  item: ChatItem.AgentText,
  speaker: Speaker,
  automaticOwner: Any?,
) {
  // Checked before the node is picked too, so a withdrawn permission skips the lookup.
  if (!permitted()) return
  val pick = controller.speechNode(SpeechNodes.Kind.Voice)
  // Re-checked: picking the node suspends, and the chat may have been
  // switched or the permission withdrawn meanwhile.
  if (!permitted() || controller.sessionId.value != sessionId) return
  val node = pick.machineId
  // Without a computer nothing is spoken; the user gets the pick's note, or a fixed fallback
  // message.
  if (node == null) {
    AppLog.w("Voice", "speak: no computer for the voice (${pick.note})")
    controller.dictator.notice(
      Dictation.Unavailable(
        pick.note
          ?: "Выберите компьютер для чата: ответы читает он.",
      ),
    )
    return
  }
  // Logged by host name where the computer is known.
  val host = controller.client.machines.value[node]?.host ?: node
  AppLog.i("Voice", "speak: voice on $host${pick.note?.let { " ($it)" } ?: ""}")
  // The note, if any, also goes to the chat, not only the log.
  pick.note?.let { controller.emit(it) }
  // Without a session no chat preferences apply: default voice, readAll false, stress on. Status
  // updates are launched on the controller's scope.
  speaker.speak(
    controller.client,
    node,
    item.key,
    item.text,
    voiceId = sessionId?.let { controller.prefs.ttsVoice(it) },
    readAll = sessionId?.let { controller.prefs.ttsReadAll(it) } ?: false,
    // The seed is the owning chat's own; no seed without a session.
    seed = sessionId?.let { controller.prefs.ttsSeed(it) },
    // Stress marks stay on unless the chat turned them off.
    stress = sessionId?.let { controller.prefs.ttsStress(it) } ?: true,
    onUnavailable = { status -> controller.scope.launch { speakGuardedStatus(controller, node, status) } },
    onError = controller::emit,
    sessionId = sessionId,
    automaticOwner = automaticOwner,
  )
}

/** What keeps the computer [node] from reading aloud, told to the user; nothing without a status. */
private fun speakGuardedStatus(controller: ChatController, node: String, status: MachineTts.Status?) {
  status?.let { controller.showVoice(node, it) }
}
