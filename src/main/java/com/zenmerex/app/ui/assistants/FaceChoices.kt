package com.zenmerex.app.ui.assistants

import kotlinx.coroutines.flow.StateFlow

/** Per-key face pack and motion choices. */
interface FaceChoices {
  /**
   * Star-typed, so observers can only use it as a change signal.
   */
  val changes: StateFlow<*>
  fun pack(key: String, avatar: String?): String?
  fun packs(avatar: String?): List<Pair<String, String>>
  fun setPack(key: String, pack: String?)
  /** Whether motion is on for [key]'s face. */
  fun motion(key: String): Boolean
  fun setMotion(key: String, on: Boolean)
}
