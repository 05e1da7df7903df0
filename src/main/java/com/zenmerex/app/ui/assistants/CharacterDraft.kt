/*
 * Holds one assistant's editable character text as Compose state and saves it through
 * AssistantTitles.setCharacter in a coroutine on scope. Call start to seed base and text, set
 * assistant, then save; cancel clears the draft unless a save is running. Success sets saved,
 * clears text and runs onSaved, while failure keeps text and fills error.
 */
package com.zenmerex.app.ui.assistants

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.AssistantTitles
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Drafting one assistant's character. Holds the composer text and hands
 *  it to [AssistantTitles.setCharacter] on save. */
class CharacterDraft(
  private val client: HappierClient,
  private val scope: CoroutineScope,
  /** Runs after a successful save. */
  private val onSaved: () -> Unit,
) {
  /** Must be set before [save] is called. */
  lateinit var assistant: Assistants.Assistant

  /**
   * Null means no draft is open, and save then returns at once.
   */
  var text: String? by mutableStateOf(null)
  /** The character we started from, to detect whether anything actually changed. */
  var base: String by mutableStateOf("")
    private set
  var busy: Boolean by mutableStateOf(false)
    private set
  var error: String? by mutableStateOf(null)
  var saved: Boolean by mutableStateOf(false)
    private set

  /**
   * Both sides are trimmed, so text "Hi " against base "Hi" counts as unchanged, and blank text
   * never counts as changed.
   */
  val changed: Boolean
    get() = !text.isNullOrBlank() && text!!.trim() != base.trim()

  fun start(current: String) {
    base = current
    text = current
    error = null
    saved = false
  }

  fun cancel() {
    if (!busy) {
      text = null
      error = null
    }
  }

  fun save() {
    val t = text ?: return
    // A second save while one is in flight is dropped.
    if (busy) return
    // Captured before launching, so reassigning assistant later does not change which assistant
    // this save writes to.
    val who = assistant
    busy = true
    scope.launch {
      runCatching { AssistantTitles.setCharacter(client, who, t) }
        .onSuccess {
          saved = true
          text = null
          onSaved()
        }
        .onFailure { e ->
          error = "Не сохранилось: ${
            when (e) {
            is HappierClient.FileChangedException ->
              "ассистент изменил инструкции, пока вы писали — откройте ещё раз"
            else ->
              ErrorText.of(e, "компьютер не ответил")
            }
          }"
        }
      // Reached after failure as well as success, so a failed save can be retried.
      busy = false
    }
  }
}
