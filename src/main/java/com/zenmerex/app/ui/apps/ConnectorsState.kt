/*
 * Keeps per-machine connector listings in Compose snapshot maps and loads them through
 * MachineConnectors.list on the given scope. When a preview map is supplied, it serves listings
 * only from that map and makes no client calls. After read loads a list, it checks each server
 * that has no status, one after another. check and change share the checking map as a busy flag,
 * keyed either "machineId/key" or by the caller's own tag. change clears error, runs the work,
 * then calls read so the list shows the result.
 */
package com.zenmerex.app.ui.apps

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.zenmerex.app.core.connectors.MachineConnectors
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.net.ErrorText
import com.zenmerex.app.core.sync.HappierClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Состояние вкладки серверов.
 *
 * Серверы у каждой машины свои, так что держим их по машине.
 */
class ConnectorsState(
    private val client: HappierClient,
    private val preview: Map<String, MachineConnectors.Listing>?,
    private val scope: CoroutineScope,
) {
    val listings: SnapshotStateMap<String, Loaded> = mutableStateMapOf<String, Loaded>()

    var place by mutableStateOf<String?>(null)
    var error by mutableStateOf<String?>(null)

    val checking: SnapshotStateMap<String, Boolean> = mutableStateMapOf<String, Boolean>()

    fun read(m: MachineInfo) {
        // В превью список берётся только из готового набора, даже для неактивной машины.
        preview?.get(m.id)?.let {
            listings[m.id] = Loaded.Ok(it)
            return
        }
        // When in preview mode with no entry for this machine, the existing listing stays
        // untouched.
        if (preview != null) return
        if (!m.active) return
        // Повторное чтение не должно перетирать уже загруженное грубым «читаю…».
        if (listings[m.id] !is Loaded.Ok) listings[m.id] = Loaded.Loading
        scope.launch {
            val result = runCatching { MachineConnectors.list(client, m.id) }
            listings[m.id] = result.fold(
                onSuccess = { Loaded.Ok(it) },
                onFailure = { e ->
                    Loaded.Failed(ErrorText.of(e, "Не удалось прочитать"), oldNode = e is MachineConnectors.ConnectorsException && e.oldNode)
                },
            )
            // Серверы без статуса проверяем по одному уже после того, как список показан.
            val servers = result.getOrNull()?.servers ?: return@launch
            // For example, with three servers where one already has a status, the other two are
            // checked in sequence, each waiting for the previous one.
            servers.filter { it.status == null }.forEach { checkNow(m.id, it.key) }
        }
    }

    /** В превью не проверяется. */
    fun check(machineId: String, key: String) {
        if (preview != null) return
        scope.launch { checkNow(machineId, key) }
    }

    private suspend fun checkNow(machineId: String, key: String) {
        val busy = "$machineId/$key"
        // A second check for the same server while one is in flight returns at once.
        if (checking[busy] == true) return
        checking[busy] = true
        runCatching { MachineConnectors.check(client, machineId, key) }
            .onSuccess { status -> replace(machineId, key) { it.copy(status = status) } }
            .onFailure { error = ErrorText.of(it, "Проверка не удалась") }
        // This runs after both success and failure, because runCatching keeps the error from
        // escaping.
        checking.remove(busy)
    }

    private fun replace(machineId: String, key: String, set: (MachineConnectors.Server) -> MachineConnectors.Server) {
        // If the listing is not Ok at this moment, the fetched status is dropped.
        val loaded = (listings[machineId] as? Loaded.Ok)?.listing ?: return
        listings[machineId] = Loaded.Ok(loaded.copy(servers = loaded.servers.map { if (it.key == key) set(it) else it }))
    }

    /** Запись уходит только из реальной сессии — в превью она не выполняется. */
    fun change(m: MachineInfo, busy: String, work: suspend () -> Unit) {
        if (preview != null) return
        checking[busy] = true
        error = null
        scope.launch {
            runCatching { work() }.onFailure { error = ErrorText.of(it, "Не получилось") }
            checking.remove(busy)
            // The reload happens even when the work failed.
            read(m)
        }
    }
}
