package com.zenmerex.app.core.lock

/**
 * Check that the person holding the device is its user.
 *
 * [Result.Refused] fails closed; [Result.Unavailable] fails open.
 */
interface UserCheck {
  /** What can confirm this device's user, for display. */
  fun method(): String?

  /** Why [confirm] can't run, or null when it can. */
  fun unavailable(): String?

  /** Prepares the check before use; a no-op by default. */
  suspend fun refresh() {}

  /**
   * Prove the user is present, now. Suspends until the user answers or the platform declines.
   * [reason] is shown in the prompt.
   */
  suspend fun confirm(reason: String): Result

  sealed interface Result {
    data object Confirmed : Result
    /** The user declined or failed the check. */
    data class Refused(val text: String? = null) : Result
    /** The check can't be performed; [text] says why. */
    data class Unavailable(val text: String) : Result
    /** A check is already in progress. */
    data object Busy : Result
  }
}
