/*
 * Builds the settings rows for downloadable modules and decides which of the user's machines
 * counts as the current device. ModuleRows turns a module's state into one status text and one
 * trailing control, then adds a progress bar while a download of known size runs. The
 * dotted-version check newer drives the minimum-app rule. currentMachineId picks a non-revoked
 * machine by host name and recency, and rememberSteadyMachines caches the ordered machine list
 * keyed on the machine map and the local host.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.zenmerex.app.core.model.MachineInfo
import com.zenmerex.app.core.update.NodeModules
import com.zenmerex.app.platform.PlatformInfo
import com.zenmerex.app.ui.common.ActionItemRow
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.common.LimitBar
import com.zenmerex.app.ui.common.RowActionButton
import com.zenmerex.app.ui.common.RowActionProgress
import com.zenmerex.app.ui.common.TextButton

@Composable
fun ModuleRows(
    module: NodeModules.Module,
    onInstall: () -> Unit,
    onCancel: () -> Unit,
    onRemove: () -> Unit,
    platform: String? = null,
    /** Компактная строка модуля. */
    brief: Boolean = false,
) {
    // A non-null platform message overrides both the status text and the trailing controls, so
    // such a row shows no buttons at all.
    val unavailable = NodeModules.unavailableOn(platform)
    val downloading = module.state == NodeModules.State.Downloading
    val checking = module.state == NodeModules.State.Checking

    // Branches are checked top to bottom and the first match wins, so a module that is unsupported
    // and also downloading shows only the unsupported text; installation details appear only when
    // no blocking condition, download or failure applies.
    val description = when {
        unavailable != null -> unavailable
        !module.supported -> "Нет для этого компьютера: модуль собран для Windows"
        !module.compatible -> "Сначала обновите ZenmeRex на компьютере — кнопкой «Обновить» выше"
        // Example: minApp "1.10" against app version "1.9" counts as newer, so the row asks for a
        // newer app.
        module.minApp != null && newer(module.minApp, PlatformInfo.versionName) ->
            "Нужно приложение ${module.minApp} или новее"
        module.short && (module.canInstall || module.canUpdate) ->
            "Мало места: свободно ${NodeModules.size(module.freeBytes ?: 0)}"
        downloading -> "Скачивается на компьютере" +
            (NodeModules.progressLine(module)?.let { ": $it" } ?: "")
        checking -> "Проверяю новый движок…"
        module.state == NodeModules.State.Failed -> module.failure ?: "Не получилось"
        brief && module.installed ->
            "Установлено · ${NodeModules.size(module.bytesOnDisk)}" +
                if (module.updateAvailable) "\nЕсть обновление · ${NodeModules.size(module.downloadBytes)}" else ""
        module.installed -> NodeModules.installedLine(module) +
            if (module.updateAvailable)
                "\nДоступно: ${module.availableVersion} · скачать ${NodeModules.size(module.downloadBytes)}"
            else ""
        !module.inChannel -> "Обновления пока нет"
        brief -> "Не установлено" +
            (if (module.downloadBytes > 0) "${NodeModules.size(module.downloadBytes)}" else "") +
            if (module.needsGpu) " · нужна видеокарта" else ""
        else -> "Не установлено · ${module.availableVersion}" +
            (if (module.downloadBytes > 0) "${NodeModules.size(module.downloadBytes)}" else "") +
            if (module.needsGpu) " · нужна видеокарта" else ""
    }

    // Процент скачивания известен только при ненулевом общем размере.
    val progress = if (downloading && module.total > 0) {
        (module.done * 100 / module.total).toInt().coerceIn(0, 100)
    } else {
        // Checking, and any download whose total is zero, leave progress null, which also keeps
        // the bar below hidden; example: done 512 of total 2048 gives 25, and done above total is
        // clamped to 100.
        null
    }

    val (vector, scheme) = moduleLook(module.id)
    ActionItemRow(
        title = module.title,
        description = description,
        vector = vector,
        scheme = scheme,
        trailing = {
            when {
                unavailable != null -> Unit
                // Cancel is offered both while downloading and while checking.
                downloading || checking -> Row(verticalAlignment = Alignment.CenterVertically) {
                    // Честный прогресс скачивания; «Проверяю…» остаётся неопределённым.
                    RowActionProgress(progress)
                    TextButton(onClick = onCancel) { Text("Отменить") }
                }
                // In brief mode the remove icon is left out even when removal is possible; the
                // button is drawn as non-primary when module.short is set, the same flag that
                // triggers the low-space text.
                module.canInstall || module.canUpdate -> Row(verticalAlignment = Alignment.CenterVertically) {
                    if (!brief && module.canRemove) RemoveIcon(module, onRemove)
                    RowActionButton(
                        if (module.canUpdate) "" else "",
                        primary = !module.short,
                        onClick = onInstall,
                    )
                }
                // Reached only when nothing can be installed or updated: full rows then offer
                // removal, brief rows of installed modules show a tick instead, and any other case
                // shows nothing.
                !brief && module.canRemove -> RemoveIcon(module, onRemove)
                brief && module.installed -> ReadyTick()
            }
        },
    )
    if (unavailable == null && progress != null) {
        // The division cannot hit a zero total, because progress is non-null only when total is
        // above zero.
        LimitBar(module.done.toFloat() / module.total, modifier = Modifier.padding(start = 16.dp, end = 16.dp, bottom = 10.dp))
    }
}

/** Иконка-корзина для удаления модуля; в подписи — размер на диске. */
@Composable
private fun RemoveIcon(module: NodeModules.Module, onRemove: () -> Unit) {
    // The button's accessibility description carries the module's size on disk.
    IconButton(onClick = onRemove) {
        Icon(
            Icons.Outlined.Delete,
            contentDescription = "Удалить · ${NodeModules.size(module.bytesOnDisk)}",
            tint = MaterialTheme.colorScheme.error,
        )
    }
}

/** `a` более новый, чем `b` (компоненты версии по точкам). */
fun newer(a: String, b: String): Boolean {
    // Components that are not plain integers are dropped, so "1.2-beta" parses as [1].
    fun parts(v: String) = v.split('.').mapNotNull { it.toIntOrNull() }
    val pa = parts(a); val pb = parts(b)
    // Missing components count as zero, so "2.0" and "2" compare equal and the result is false.
    for (i in 0 until maxOf(pa.size, pb.size)) {
        val x = pa.getOrElse(i) { 0 }; val y = pb.getOrElse(i) { 0 }
        if (x != y) return x > y
    }
    return false
}

/**
 * id машины текущего устройства — по совпадению host или hostname с локальным хостом.
 *
 * [strict] — машина обязана совпасть по имени хоста, иначе возвращается null.
 */
fun currentMachineId(
    machines: Collection<MachineInfo>,
    localHost: String?,
    strict: Boolean = false,
): String? {
    /** Самая свежая запись: активная бьёт неактивную, среди неактивных — последний заход. */
    fun freshest(machines: List<MachineInfo>): MachineInfo? {
        // Any active machine outranks every inactive one; with several active machines maxByOrNull
        // keeps the first in list order, and an empty list gives null.
        fun rank(m: MachineInfo) = if (m.active) Long.MAX_VALUE else m.activeAt
        return machines.maxByOrNull(::rank)
    }

    // Matches either the host or the hostname field, ignoring case; a null hostname never matches.
    fun named(
        host: String,
        machine: MachineInfo,
    ): Boolean =
        machine.host.equals(host, ignoreCase = true) || machine.hostname?.equals(host, ignoreCase = true) == true

    // Revoked machines are excluded from both the host match and the fallback.
    val alive = machines.filter { !it.revoked }
    val local = localHost?.let { host ->
        freshest(alive.filter { named(host, it) })?.id
    }
    if (local != null) return local
    // Non-strict lookup falls back to the freshest live machine even when it is a different
    // device, including when localHost is null.
    return if (strict) null else freshest(alive)?.id
}

/** Упорядоченный список машин, запомненный по набору машин и локальному хосту. */
@Composable
fun rememberSteadyMachines(machines: Map<String, MachineInfo>): List<MachineInfo> {
    val host = rememberSettingsPlatform().localHost
    // Recomputed only when the map or local host changes; strict mode leaves the current-device id
    // null rather than picking another machine.
    return remember(machines, host) {
        MachineOrder.steady(machines.values, currentMachineId(machines.values, host, strict = true))
    }
}
