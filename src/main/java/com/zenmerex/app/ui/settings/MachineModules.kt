package com.zenmerex.app.ui.settings

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.core.voice.MachineModels
import com.zenmerex.app.core.voice.MachineStt
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Что поставлено на КОНКРЕТНОМ компьютере: установка/отмена/удаление его
 * модулей и состояние компонента распознавания речи.
 */
class MachineModules(
    val client: HappierClient,
    val machineId: String,
    private val scope: CoroutineScope,
) {

    /** Состояние пакетов на этом компьютере. */
    var status: NodeModules.Status? by mutableStateOf(null)
        internal set

    /** Состояние компонента распознавания речи на этом компьютере. */
    var stt: MachineStt.Status? by mutableStateOf(null)
        internal set

    /** Что вышло из последней попытки УДАЛИТЬ («Освобождено …» / отказ). */
    var note: String? by mutableStateOf(null)
        private set

    /** Поставить пакет [mod] на этом компьютере. */
    fun install(mod: NodeModules.Module) = act { NodeModules.install(client, machineId, mod.id) }

    /** Отменить установку пакета [mod]. */
    fun cancel(mod: NodeModules.Module) = act { NodeModules.cancel(client, machineId, mod.id) }

    /** Убрать пакет, записать итог в [note] и заново запросить состояние. */
    fun remove(mod: NodeModules.Module, machineName: String) {
        scope.launch {
            // A failure becomes note text instead of escaping the coroutine, so the status reload
            // below still runs.
            note = runCatching { NodeModules.remove(client, machineId, mod.id) }
                .map { freed -> "Освобождено ${NodeModules.size(freed)} на «$machineName»" }
                .getOrElse { "Не удалось удалить: ${ErrorText.of(it)}" }
            // Reloaded after both success and failure, so the package list is refreshed either
            // way.
            status = NodeModules.status(client, machineId)
        }
    }

    /** Оставлять записи для распознавания на ЭТОМ компьютере или отказаться. */
    fun setKeep(on: Boolean) {
        scope.launch {
            // The returned status replaces stt, so the shown state comes from the machine's own
            // answer.
            stt = MachineStt.keepRecordings(client, machineId, on)
        }
    }

    /** Asks the computer to check its packages again (a forced status). */
    val refresh: () -> Unit = { act { NodeModules.status(client, machineId, true) } }

    private fun act(work: suspend () -> NodeModules.Status) {
        // The status returned by the call replaces the previous one as a whole.
        scope.launch { status = work() }
    }

    /**
     * Идёт ли что-то СЕЙЧАС: скачивание или проверка пакетов, скачивание
     * компонента речи или установка одной из его моделей.
     */
    val busy: Boolean
        get() = (status as? NodeModules.Status.Ok)?.modules?.any {
            // Only an Ok status is inspected; any other status, or null before the first load,
            // counts as not busy.
            m -> m.state == NodeModules.State.Downloading || m.state == NodeModules.State.Checking
        } == true ||
            stt.let { it?.state == MachineStt.State.Downloading } == true ||
            stt?.models?.any { it.state == MachineModels.State.Installing } == true
}
