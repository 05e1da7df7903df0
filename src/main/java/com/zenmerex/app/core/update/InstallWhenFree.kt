package com.zenmerex.app.core.update

import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Ставит обновление, когда узел свободен: сначала ждёт мостик на
 * компьютере ([along]), потом скачивание ([ready]/[fetch]) и занятых
 * агентов ([busy]) — но не дольше [maxWaitMs].
 *
 * Решение ("ставить сейчас можно?") принимается один раз, под
 * блокировкой, после чего вызывается [install].
 */
class InstallWhenFree(
  private val scope: CoroutineScope,
  private val busy: suspend () -> Boolean,
  private val ready: () -> Boolean,
  private val install: () -> Unit,
  /** Повторная попытка скачать обновление, пока оно не готово. */
  private val fetch: () -> Unit = {},
  /** Мостик к ZenmeRex на компьютере. null — мостика нет, ждём только
   *  скачивания и агентов. */
  private val along: Along? = null,
  /** Идёт ли прямо сейчас установка — проверяется в [request], если
   *  решение уже было принято. */
  private val installing: () -> Boolean = { false },
  /** Кого ждём — только для текста в [note]. */
  private val who: () -> List<String> = { emptyList() },
  private val pollMs: Long = 30_000L,
  private val alongPollMs: Long = 2_000L,
  private val maxWaitMs: Long = 6 * 60 * 60_000L,
  private val now: () -> Long = System::currentTimeMillis
) {
  /** Чего именно ждём сейчас. */
  enum class Wait { None, Download, Agents, Along }

  private val _waiting = MutableStateFlow(Wait.None)
  val waiting: StateFlow<Wait> = _waiting

  /** Мостик к ZenmeRex на компьютере; любые его исключения
   *  считаются отказом. */
  interface Along {
    /** Запустить обновление на компьютере. force — пользователь
     *  попросил ставить сразу. false — мостик не участвует. */
    fun start(force: Boolean): Boolean

    /** Обновление на компьютере ещё идёт? */
    fun going(): Boolean

    /** Текст о ходе обновления на компьютере; null — сказать нечего. */
    fun note(): String?
  }

  private var decided = false
  private var job: Job? = null
  /** Ставить, не дожидаясь занятых агентов. */
  @Volatile private var force = false

  /** Мостик запущен и ещё участвует в ожидании. */
  @Volatile private var withAlong = false

  /**
   * @param force пользователь попросил ставить сразу, не дожидаясь
   *  занятых агентов.
   */
  fun request(force: Boolean = false) {
    synchronized(this) {
      if (decided) {
        // Решение уже принято и установка ещё идёт — ничего не делаем.
        val j = job
        if (j != null && j.isActive) return
        // If installing() throws, it counts as not installing, so the old decision is dropped and
        // a new wait starts.
        val installingNow = try { installing() } catch (_: Throwable) { false }
        if (installingNow) return
        decided = false
      }
      val j = job
      if (j == null || !j.isActive) {
        this.force = force
        // An exception from start leaves the bridge out of this wait.
        withAlong = try { along?.start(force) == true } catch (_: Throwable) { false }
        job = scope.launch {
          val goingAlong: () -> Boolean = { try { along?.going() == true } catch (_: Throwable) { false } }
          try {
            val t0 = now()
            var freeMs = 0L
            var nextFetch: Long? = null
            while (true) {
              // Пока обновляется компьютер, ждём его (но не дольше maxWaitMs),
              // попутно докачивая своё не чаще раза в pollMs.
              while (true) {
                // The bridge wait is measured from t0, so it shares the maxWaitMs budget with the
                // rest of the wait.
                if (!withAlong || now() - t0 >= maxWaitMs || !goingAlong()) break
                _waiting.value = Wait.Along
                if (!ready()) {
                  val already = nextFetch
                  // The first fetch runs at once, then at most once per pollMs, even though this
                  // loop polls every alongPollMs.
                  if (already == null || now() - already >= pollMs) { fetch(); nextFetch = now() }
                }
                delay(alongPollMs)
              }
              if (ready()) {
                // Ждём занятых агентов, пока не попросили ставить сразу
                // и не вышел лимит ожидания.
                if (!this@InstallWhenFree.force && freeMs < maxWaitMs && (try { busy() } catch (e: CancellationException) { throw e } catch (_: Throwable) { null } == true)) {
                  _waiting.value = Wait.Agents
                  delay(pollMs)
                  freeMs += pollMs
                  continue
                }
              } else {
                _waiting.value = Wait.Download
                fetch()
                delay(pollMs)
                continue
              }
              // Окончательное решение — под блокировкой, с повторной
              // проверкой мостика и готовности.
              val mayClose = synchronized(this@InstallWhenFree) {
                // Re-checked under the lock because request may start the bridge after the wait
                // loop above has exited. If the bridge is running again, decided stays false and
                // the outer loop waits for it once more.
                val goStill = withAlong && now() - t0 < maxWaitMs && goingAlong()
                if (!goStill && ready()) decided = true
                decided
              }
              if (mayClose) break
            }
            _waiting.value = Wait.None
            // Runs outside the lock. Until the job finishes, request sees decided with an active
            // job and returns.
            install()
          } finally {
            _waiting.value = Wait.None
            // Cleared so the next request starts the bridge again.
            withAlong = false
          }
        }
      } else {
        // Ожидание уже идёт: запускаем мостик, если он ещё не участвует,
        // или передаём ему просьбу ставить сразу.
        if (!withAlong) {
          withAlong = try { along?.start(force || this.force) == true } catch (_: Throwable) { false }
        } else if (force && !this.force) {
          try { along?.start(true) } catch (_: Throwable) { }
        }
        // Force is only ever raised during a wait, never reset until a new one starts.
        if (force) this.force = true
      }
    }
  }

  /**
   * Короткий текст о том, чего ждём. null — ничего не ждём (Wait.None).
   */
  fun note(): String? = when (_waiting.value) {
    Wait.None -> null
    Wait.Download -> "Обновится, как только скачается"
    Wait.Agents -> {
      // A failing or empty who() falls back to the generic text.
      val ag = (try { who() } catch (_: Throwable) { emptyList() }).ifEmpty { null }
      if (ag != null) "Обновится, когда закончат отвечать: ${NodeUpdateView.whose(ag)}"
      else "Обновится, когда агенты закончат отвечать"
    }
    Wait.Along -> {
      val text = try { along?.note() } catch (_: Throwable) { null }
      if (text != null) "Сначала ZenmeRex на компьютере: $text"
      else "Сначала обновляется ZenmeRex на компьютере"
    }
  }
}
