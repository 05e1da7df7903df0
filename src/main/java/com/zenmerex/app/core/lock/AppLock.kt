package com.zenmerex.app.core.lock

import com.zenmerex.app.AppPrefs
import kotlin.time.Clock
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.sync.Mutex

/**
 * App-lock gate - pure locked-state logic behind an injectable [clock], so a test can drive time.
 * [unlock] lets only one check run at a time: the [asking] try-lock turns a second ask into
 * [UserCheck.Result.Busy].
 */
class AppLock(
  private val prefs: AppPrefs,
  /** How long the app may sit in background before coming back re-locks. */
  private val awayGraceMs: Long,
  private val clock: () -> Long = { Clock.System.now().toEpochMilliseconds() },
) {
  /** Whether the app is locked right now. */
  private val _locked = MutableStateFlow(false)
  val locked: StateFlow<Boolean> = _locked

  /** Why the LAST lock happened ("start"/"away"/"idle"); null while unlocked. */
  @Volatile var reason: String? = null
    private set

  private fun lock(why: String) {
    if (_locked.value) return   // first trigger wins the reason
    reason = why
    _locked.value = true
  }

  @Volatile private var lastInput: Long = clock()
  @Volatile private var awaySince: Long? = null

  private val asking = Mutex()

  val askAgain = MutableSharedFlow<Unit>(extraBufferCapacity = 1)

  enum class Mode(val id: String, val title: String) {
    Off("off", "Выключена"),
    Open("open", "При открытии"),
    Idle("idle", "И после простоя");

    companion object {
      fun of(id: String): Mode = entries.firstOrNull { it.id == id } ?: Off
    }
  }

  val mode: Mode get() = Mode.of(prefs.appLockMode)
  private val on get() = mode != Mode.Off

  /** Start: locked from the beginning when the lock is on. */
  fun started() {
    if (on) lock("start")
  }

  /** The app went to the background. */
  fun hidden() {
    if (awaySince == null) awaySince = clock()
    if (on && awayGraceMs <= 0) lock("away")
  }

  /** The app became visible again. If it was away at least the grace, lock. */
  fun shown() {
    val since = awaySince ?: return   // not paired with a hide: no-op
    awaySince = null
    if (on && clock() - since >= awayGraceMs) lock("away")
    lastInput = clock()   // returning from background is not an idle gap
  }

  /** The user interacted. */
  fun input() {
    lastInput = clock()
  }

  /** Periodic check: in "idle" mode, locks once the idle threshold is crossed while the app is
   *  unlocked and visible. */
  fun tick() {
    if (mode != Mode.Idle || _locked.value || awaySince != null) return
    if (clock() - lastInput >= prefs.appLockIdleMinutes.coerceAtLeast(1) * 60_000L) lock("idle")
  }

  /** Whether content must be hidden: the lock is on and the app is locked or in background. */
  fun contentHidden(): Boolean = on && (_locked.value || awaySince != null)

  fun unlocked() {
    _locked.value = false
    reason = null
    lastInput = clock()
  }

  /**
   * Runs [check] and unlocks on [UserCheck.Result.Confirmed] or [UserCheck.Result.Unavailable].
   * A second call while a check is in flight gets [UserCheck.Result.Busy].
   */
  suspend fun unlock(check: suspend () -> UserCheck.Result): UserCheck.Result {
    // Lock is off: nothing to protect.
    if (!on) {
      unlocked()
      return UserCheck.Result.Confirmed
    }
    if (!asking.tryLock()) return UserCheck.Result.Busy
    return try {
      val result = check()
      when (result) {
        UserCheck.Result.Confirmed, is UserCheck.Result.Unavailable -> unlocked()
        else -> Unit
      }
      result
    } finally {
      asking.unlock()
    }
  }

  companion object {
    /** Process-wide instance; may be null. */
    @Volatile var current: AppLock? = null

    /** Notification text that names only the sender. */
    fun lockedNotice(who: String): String =
      "Новое сообщение от ${who.ifBlank { "агента" }}"
  }
}
