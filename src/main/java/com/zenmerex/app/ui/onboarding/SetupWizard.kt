package com.zenmerex.app.ui.onboarding

import com.zenmerex.app.core.setup.SetupPlans
import com.zenmerex.app.core.sync.AgentInstall
import com.zenmerex.app.core.sync.AgentInstalls
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.FailureCauses
import com.zenmerex.app.core.update.NodeModules

/** The setup list: what each item on it shows and what is installed next. */
object SetupWizard {
  /** One item on the setup list: an agent tool the computer reports ([AgentTools]) or one of the
   * node modules. */
  data class Item(val id: String, val title: String, val agent: Boolean = true) {
    companion object {
      val Speech = Item("stt", "Распознавание речи", agent = false)
      val modules = listOf(
        Speech,
        Item("tts", "Синтез речи", agent = false),
        Item("memory", "Поиск по смыслу", agent = false),
      )

      /** Agents with Codex first, then Claude, then the rest; the modules after them. */
      val entries by lazy {
        // sortedBy is stable, so tools other than Codex and Claude keep their AgentTools.all
        // order.
        AgentTools.all
          .sortedBy { tool -> when (tool.id) { "codex" -> 0; "claude" -> 1; else -> 2 } }
          .map { tool -> Item(tool.id, tool.title) } + modules
      }

      /**
       * This throws NoSuchElementException if AgentTools.all has no "codex"; the same holds for
       * "claude" below.
       */
      val codex get() = entries.first { it.id == "codex" }
      val claude get() = entries.first { it.id == "claude" }
    }
  }

  /** All the agents on the list. */
  val AGENTS get() = Item.entries.filter { it.agent }

  /** One step of the node setup. */
  data class NodeStep(
    val state: State,
    val text: String,
    val percent: Int? = null,
    val action: String? = null,
    val onAction: () -> Unit = {},
  ) {
    enum class State { Missing, Going, Waiting, Off, Ready, Failed }
  }

  /** Where one item on the list stands. */
  sealed interface Row {
    data object ToDo : Row
    data object Queued : Row
    /** Installing on the computer now: the installer's label, run time, progress and output tail. */
    data class Going(val label: String, val startedAt: Long?, val fraction: Float?, val lines: List<String>) : Row {
      /** [fraction] in whole percent, null while unknown. */
      val percent: Int? get() = fraction?.let { (it * 100).toInt() }
    }
    /** The install failed. [logPath] is the installer's own log. */
    data class Failed(val text: String, val logPath: String?, val lines: List<String>) : Row
    data object Skipped : Row
    /** Installed; [version] is what the tool reports. */
    data class Ready(val version: String?) : Row
    /** Installed, and a newer version is available. */
    data class Newer(val installed: String?, val latest: String?) : Row
    /** Installed, but older than the minimum version we can work with. */
    data class TooOld(val installed: String?, val minVersion: String) : Row
    /** Installed, but not signed in. */
    data class SignIn(val expired: Boolean, val warning: String? = null) : Row
    /** Found, but it did not report a version. */
    data object Broken : Row
    data object Checking : Row
    data object Off : Row
    data object Waiting : Row
    /** Cannot be installed on this computer; [text] says why. */
    data class Unavailable(val text: String) : Row
  }

  /** The row for an agent tool, from what the computer found, the install job and the plan. */
  fun agentRow(
    item: Item, online: Boolean,
    found: AgentTools.Found?, job: AgentInstalls.Job?, plan: SetupPlans.Plan,
  ): Row {
    val result = job?.result
    // A tool that is found but not available is treated the same as one that is not installed.
    val installed = found?.takeIf { it.available }
    val usage = installed?.let {
      when {
        it.version == null -> Row.Broken
        // A belowMinimum flag with no minVersion does not give TooOld; it falls through to the
        // checks below.
        it.belowMinimum && it.minVersion != null ->
          Row.TooOld(it.version, it.minVersion)
        // Only an explicit "logged out" asks for a sign-in; an unknown state does not.
        it.loggedIn == false -> Row.SignIn(
          expired = it.authDetail == "expired", warning = result?.let { r -> r.warning.takeIf { r.ok } })
        it.updateAvailable -> Row.Newer(it.version, it.latest)
        else -> Row.Ready(it.version)
      }
    }
    // Branch order matters. Skipped beats everything, a running job beats what was found, and an
    // installed, usable tool shows even when it was not chosen. TooOld, SignIn and Broken only
    // show for chosen tools; unchosen ones fall to Off.
    return when {
      item.id in plan.skipped -> Row.Skipped
      job != null && job.running -> Row.Going(
        AgentInstall.label(job.progress, item.title, update = job.intent == AgentInstall.Intent.Update),
        job.progress.startedAt, AgentInstall.fraction(job.progress), job.progress.lines)
      // Ready and Newer come before the plan.chosen check, so a tool installed outside the setup
      // still shows as installed.
      usage is Row.Ready || usage is Row.Newer -> usage
      item.id !in plan.chosen -> Row.Off
      // The computer cannot be reached.
      !online -> Row.Waiting
      // The last install or update came back with an error.
      job != null && result != null && !result.ok &&
        (job.intent == AgentInstall.Intent.Update || usage == null || usage == Row.Broken) ->
        Row.Failed(result.message, result.logPath, result.lines)
      // The install succeeded, but the tool has not been found again yet.
      result != null && result.ok && usage == null -> Row.Checking
      else -> usage ?: (when {
        // The computer has not reported this tool at all yet, so nothing is known.
        found == null -> Row.Checking
        !plan.started -> Row.ToDo
        else -> Row.Queued
      })
    }
  }

  /** The row for a node module (speech by default), from the node's module status and the plan. */
  fun speechRow(
    online: Boolean,
    status: NodeModules.Status?,
    plan: SetupPlans.Plan,
    platform: String?,
    item: Item = Item.Speech,
  ): Row {
    // Nothing can be installed on this OS.
    NodeModules.unavailableOn(platform)?.let { return Row.Unavailable(it) }
    // This is the same order as agentRow: skipped, then live progress, then installed, then the
    // plan and the connection.
    return when {
      item.id in plan.skipped -> Row.Skipped
      else -> {
        // Module details are read only from an Ok status; any other status leaves this null.
        val this_ = (status as? NodeModules.Status.Ok)?.modules?.find { it.id == item.id }
        when {
          this_ != null && (this_.state == NodeModules.State.Downloading ||
            this_.state == NodeModules.State.Checking) -> {
            val stage = item.title.lowercase()
            val label =
              if (this_.state == NodeModules.State.Checking) "Проверяю $stage"
              else "Скачиваю $stage" + (if (this_.total > 0)
                " — ${NodeModules.size(this_.done)} из ${NodeModules.size(this_.total)}" else "")
            // With done = 50 and total = 200 the fraction is 0.25, clamped to 0..1. A total of 0
            // gives null, so the progress has no known fraction.
            Row.Going(
              label, startedAt = null,
              fraction = if (this_.total > 0) (this_.done.toFloat() / this_.total).coerceIn(0f, 1f) else null,
              lines = emptyList())
          }
          // An installed module shows whether or not it was chosen.
          this_?.installed == true ->
            if (this_.canUpdate) Row.Newer(this_.installedVersion, this_.availableVersion)
            else Row.Ready(this_.installedVersion)
          item.id !in plan.chosen -> Row.Off
          !online -> Row.Waiting
          // The node's module list is not known yet, so this is not reported as unavailable.
          status == null || status is NodeModules.Status.Offline ||
            status is NodeModules.Status.Failed -> Row.Checking
          // The node is too old to report its modules.
          status is NodeModules.Status.OldNode ->
            Row.Unavailable("Поставится, когда ZenmeRex на компьютере обновится — обновите его в настройках")
          // The node does not offer this module.
          this_ == null -> Row.Unavailable("Нет для этого компьютера")
          this_.state == NodeModules.State.Failed -> Row.Failed(speechError(this_), null, emptyList())
          this_.supported && this_.compatible && this_.inChannel ->
            if (plan.started) Row.Queued else Row.ToDo
          else -> Row.Unavailable("Нет для этого компьютера")
        }
      }
    }
  }

  /** Whether a row needs nothing more. */
  fun settled(row: Row?): Boolean = when (row) {
    is Row.Ready, is Row.Newer, Row.Skipped, Row.Off, is Row.Unavailable -> true
    else -> false
  }

  /** Whether a row can still be skipped. A waiting row can only be skipped once setup has started. */
  fun skippable(row: Row?, started: Boolean): Boolean = when (row) {
    // A null row, rows already settled and rows not yet chosen offer no skip.
    null, Row.ToDo, Row.Off, Row.Skipped,
    is Row.Ready, is Row.Newer, is Row.Unavailable -> false
    Row.Waiting -> started
    else -> true
  }

  /** The reason a module could not be had, with the node's own wording where it gives one. */
  private fun speechError(mod: NodeModules.Module): String =
    if (mod.short) {
      // short means the module does not fit on the disk.
      val size = NodeModules.size(mod.downloadBytes)
      "Не хватает места на диске: нужно $size" +
        (mod.freeBytes?.let { ", свободно ${NodeModules.size(it)}" } ?: "")
    } else if (FailureCauses.of(mod.errorCode) != null) "Не удалось скачать. ${mod.failure}"
    else "Не удалось скачать" + (mod.error?.let { ": $it" } ?: "")

  /** What to install next: every queued module, plus the first queued agent unless an agent is
   * already installing. */
  fun next(rows: Map<Item, Row>): List<Item> = buildList {
    // All queued modules start together, while agents are limited below.
    addAll(Item.modules.filter { rows[it] == Row.Queued })
    // Agents install one at a time.
    if (AGENTS.none { rows[it] is Row.Going })
      // The first queued agent in entries order is taken, so Codex goes before Claude.
      AGENTS.find { rows[it] == Row.Queued }?.let(::add)
  }

  /** Whether the whole setup is done: every row settled, nothing left that needs the computer while
   * offline, and the phone step answered when it is part of the setup. */
  fun complete(
    online: Boolean,
    rows: Map<Item, Row>,
    phoneStep: Boolean = false,
    plan: SetupPlans.Plan? = null,
  ): Boolean {
    if (!rows.values.all { settled(it) }) return false
    // When offline, even Ready and Newer rows block completion; only Skipped, Off and Unavailable
    // rows count.
    if (!online && !rows.values.all { it == Row.Skipped || it == Row.Off || it is Row.Unavailable }) return false
    // If the phone step is on and there is no plan, this returns false.
    return !phoneStep || plan?.phone != null
  }

  /** The line shown for the phone step. */
  fun phoneText(plan: SetupPlans.Plan): String = when (plan.phone) {
    "joined" -> "Подключён" + (plan.phoneName?.let { ": «$it»" } ?: "")
    "already" -> "Уже подключён"
    "signed-in" -> "Подключён — с него вы вошли на этом компьютере"
    "skipped" -> "Пропущено"
    else -> "Наведите камеру телефона на QR-код"
  }

  /** What is still left to do, or null when nothing is. */
  fun left(rows: Map<Item, Row>, phoneOpen: Boolean = false): String? {
    val signIn = rows.filterValues { it is Row.SignIn }.keys.map { it.title }
    val failed = rows.filterValues { it is Row.Failed }.keys.map { it.title }
    // Queued rows are listed as being installed together with running ones.
    val runs = rows.filterValues { it is Row.Going || it == Row.Queued }.keys.map { it.title }
    val parts = listOfNotNull(
      runs.takeIf { it.isNotEmpty() }?.let { "ставится ${it.joinToString(", ")}" },
      signIn.takeIf { it.isNotEmpty() }?.let { "войти в ${it.joinToString(", ")}" },
      failed.takeIf { it.isNotEmpty() }?.let { "повторить или пропустить ${it.joinToString(", ")}" },
      "подключить телефон".takeIf { phoneOpen },
    )
    // For example, "Осталось: ставится A; войти в B". When nothing is left, this returns null
    // instead of an empty line.
    return parts.takeIf { it.isNotEmpty() }?.joinToString("; ")?.let { "Осталось: $it" }
  }

  /** The item to show in detail: the first one installing, else the first one that failed. */
  fun shown(rows: Map<Item, Row>): Item? =
    Item.entries.find { rows[it] is Row.Going } ?: Item.entries.find { rows[it] is Row.Failed }
}
