package com.zenmerex.app.ui.assistants

/** State and trigger for pushing the face. */
class FacePush(
  /** A push is in flight. */
  val busy: Boolean,
  /** Outcome line, or null. */
  val state: String?,
  val push: () -> Unit,
)
