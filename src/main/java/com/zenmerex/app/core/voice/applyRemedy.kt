package com.zenmerex.app.core.voice

import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Switch on, on the computer, the setting a remedy names: recognition for "no_stt", voice otherwise.
 * On success [onReady] runs on the main thread. On failure a notice is shown and the remedy is marked
 * failed, so it can be tried again. Nothing more happens once the talk is closed.
 */
internal suspend fun Talk.applyRemedy(kind: String, onReady: () -> Unit) {
  val ok = try {
    if (kind == "no_stt") switchOnRecognition() else switchOnVoice()
  } catch (e: CancellationException) {
    throw e
  } catch (e: Exception) {
    _notice.value = "Не удалось включить: " + (e.message ?: "нет связи с компьютером")
    false
  }
  // A closed talk gets no state change and no callback.
  if (closed) return
  if (!ok) {
    // Clearing busy and setting tried allows a retry; a null remedy stays null.
    _remedy.value = _remedy.value?.copy(busy = false, tried = true)
    return
  }
  withContext(Dispatchers.Main) { onReady() }
}
