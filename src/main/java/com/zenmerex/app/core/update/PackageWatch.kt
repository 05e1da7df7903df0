package com.zenmerex.app.core.update

import com.zenmerex.app.core.inbox.InboxFeed
import com.zenmerex.app.core.inbox.ScheduleWatch
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Watches installs, updates and failures across every active machine and turns
 * meaningful changes into [PackageEvent]s.
 *
 * Each poll reduces every machine to the small set of facts that matter, and
 * consecutive snapshots are diffed, so events fire on *changes*, never on a
 * steady state.
 */
class PackageWatch(
  private val client: HappierClient,
  private val scope: CoroutineScope,
  /** Called for every change worth telling the user about. */
  private val onEvent: (PackageEvent) -> Unit,
  /** How often to look while something is busy. */
  private val busyEveryMs: Long = 4_000,
  /** How often to look when everything is quiet. */
  private val idleEveryMs: Long = 120_000,
  /** Where events are also recorded. */
  private val feed: InboxFeed? = null,
) {

  /** One machine's state after a poll — just the facts we compare between polls. */
  data class Snapshot(
    val host: String,
    val nodeVersion: String?,
    val nodeBusy: Boolean,
    /** module id → busy */
    val working: Map<String, Boolean>,
    val installed: Map<String, Boolean>,
    // Names and failure reasons captured once so an event never needs to guess.
    val titles: Map<String, String> = emptyMap(),
    val failures: Map<String, String> = emptyMap(),
  ) {
    /**
     * A node update in progress counts as one busy item alongside busy modules.
     */
    val busy: Int get() = working.values.count { it } + (if (nodeBusy) 1 else 0)
  }

  data class PackageEvent(val title: String, val text: String, val key: String)

  private var job: Job? = null
  private val schedules = feed?.let { ScheduleWatch(client, scope, it) }
  private var previous: Map<String, Snapshot> = emptyMap()

  /** Starts polling. Safe to call repeatedly — a second start while running is a no-op. */
  fun start() {
    if (job?.isActive == true) return
    schedules?.start()
    job = scope.launch {
      while (isActive) {
        // On a failed poll, previous is kept, so the next successful poll is compared with the
        // last good state.
        val now = runCatching { snapshot() }.getOrNull()
        if (now != null) {
          val events = diff(previous, now)
          events.forEach {
            onEvent(it)
            feed?.addSystem(it.key, it.title, it.text, "packages")
          }
          previous = now
          PackageActivity.set(now.values.sumOf { it.busy })
        }
        // Poll faster while anything is in flight so transitions are caught;
        // back off when quiet.
        val stillBusy = PackageActivity.busy.value > 0
        // If the poll failed, this reads the count from the last successful poll.
        delay(if (stillBusy) busyEveryMs else idleEveryMs)
      }
    }
  }

  fun stop() {
    job?.cancel()
    job = null
    schedules?.stop()
    // Clears the busy count so it does not outlive polling.
    PackageActivity.set(0)
  }

  private suspend fun snapshot(): Map<String, Snapshot> {
    val out = mutableMapOf<String, Snapshot>()
    for (m in client.machines.value.values) {
      // Revoked or inactive machines drop out of the snapshot, and diff only walks machines
      // present in after, so they raise no events.
      if (m.revoked || !m.active) continue
      val node = runCatching { NodeModules.status(client, m.id) }.getOrNull()
      val ok = node as? NodeModules.Status.Ok
      val nodeState = runCatching { client.nodeUpdateState(m.id) }.getOrNull()
      val modules = ok?.modules ?: emptyList()
      out[m.id] = Snapshot(
        host = m.host,
        nodeVersion = nodeState?.version ?: ok?.nodeVersion ?: m.cliVersion,
        nodeBusy = nodeState?.active == true,
        working = modules.associate {
          it.id to (it.state == NodeModules.State.Downloading || it.state == NodeModules.State.Checking)
        },
        installed = modules.associate { it.id to it.installed },
        titles = modules.associate { it.id to it.title },
        failures = modules.filter { it.state == NodeModules.State.Failed }
          .associate { it.id to (it.failure ?: it.errorCode ?: "не получилось") },
      )
    }
    return out
  }

  companion object {
    /**
     * What changed between two snapshots. Machines missing from [before] are
     * skipped, so the first poll reports nothing.
     */
    fun diff(
      before: Map<String, Snapshot>,
      after: Map<String, Snapshot>,
      at: Long = System.currentTimeMillis(),
    ): List<PackageEvent> = buildList {
      for ((machine, now) in after) {
        val old = before[machine] ?: continue

        // An install finished, or failed.
        for ((module, wasBusy) in old.working) {
          // Fires only on a busy-to-idle change. A module missing from the new snapshot yields
          // null and is skipped, so a failed status fetch, which leaves modules empty, raises no
          // false "finished" events.
          if (!wasBusy || now.working[module] != false) continue
          val label = now.titles[module] ?: old.titles[module] ?: module
          val failure = now.failures[module]
          if (failure != null) {
            // The key carries whole days since the epoch (UTC), so a repeat of the same outcome
            // for the same module on the same day reuses one key. For example, at = 172_800_000
            // gives day 2.
            add(PackageEvent(
              title = "Не установилось: «$label»",
              text = "${now.host}: $failure",
              key = "pkg:$machine:$module:failed:${at / 86_400_000}",
            ))
          } else if (now.installed[module] == true) {
            add(PackageEvent(
              title = "Установлено: «$label»",
              text = now.host,
              key = "pkg:$machine:$module:${at / 86_400_000}",
            ))
          }
        }

        // A new engine build landed on this machine.
        if (old.nodeVersion != null && now.nodeVersion != null &&
          NodeModules.nodeNewer(old.nodeVersion, now.nodeVersion)
        ) {
          // The key uses the version rather than the day, so each build is announced under one
          // key.
          add(PackageEvent(
            title = "ZenmeRex обновлён",
            text = "${now.host}: ${now.nodeVersion}",
            key = "pkg:$machine:node:${now.nodeVersion}",
          ))
        }
      }
    }
  }
}
