/*
 * Installs this phone's node from start to finish. It prepares the layout, unpacks an Ubuntu root
 * filesystem when bash is missing, sets up the guest, then fetches and checks the payload listed
 * for this CPU architecture and installs OpenCode. Next it links the node to the account, writes
 * the config and points the app's prefs at the new machine before swapping in the payload.
 * Progress goes through PhoneNode.busy, and a failure other than cancellation ends as an error in
 * PhoneNode._state.
 */
package com.zenmerex.app.phonenode

import android.content.Context
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.model.LocalMachineNames
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.UpdateChannel
import java.io.File
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.flow.update

internal suspend fun runInstall(context: Context, client: HappierClient, prefs: AppPrefs) {
    val layout = PhoneNode.layout(context)
    try {
        PhoneNode.prepare(layout)
        val dist = NodeParts.ubuntu()
        // Ubuntu rootfs — download + extract once.
        if (!File(layout.rootfs, "usr/bin/bash").exists()) {
            // If usr/bin/bash is still missing, for example after a failed extraction, the next
            // run downloads and extracts again.
            val tarball = File(layout.downloadsDir, "ubuntu.tar.gz")
            PhoneNode.busy("Скачиваем Ubuntu", 0f)
            // The callback turns bytes received and total bytes into a progress fraction through
            // PhoneNode.fraction.
            NodeParts.fetch(dist, tarball) { got, total -> PhoneNode.busy("Скачиваем Ubuntu", PhoneNode.fraction(got, total)) }
            PhoneNode.busy("Распаковываем Ubuntu")
            // Streaming extraction straight from the downloaded file.
            java.io.FileInputStream(tarball).use { NodeArchive.extractTarGz(it, layout.rootfs) }
            // Reached only after extraction succeeds, so a failure leaves the tarball in
            // downloadsDir.
            tarball.delete()
        }
        PhoneNode.setUpGuest(context, layout)
        PhoneNode.busy("Проверяем обновления ZenmeRex")
        val manifest = UpdateChannel.fetch()
        val loader = manifest.nodeAndroid[NodeParts.arch]
            ?: throw java.io.IOException("в обновлениях ZenmeRex пока нет узла для телефона — попробуйте позже")
        PhoneNode.fetchPayload(layout, loader)
        PhoneNode.checkPayload(layout, loader.version)
        PhoneNode.installOpenCode(layout, force = false, progress = PhoneNode::busy)
        val account = client.creds.serverUrl
        PhoneNode.busy("Подключаем к аккаунту")
        val machineId = PhoneNode.link(layout, client, account, PhoneNode.happierOf(loader.version))
        // The config lands before the daemon starts.
        val config = PhoneNode.Config(account, machineId, loader.version)
        PhoneNode.writeConfig(layout, config)
        // Local display name for this phone's machine.
        LocalMachineNames.byId = mapOf(machineId to "Этот телефон")
        // Route the app to the new node.
        prefs.lastAgent = "opencode"
        prefs.lastMachineId = machineId
        prefs.lastDirectory = "/root/work"
        prefs.setLastModel("opencode", "opencode/big-pickle")
        PhoneNode.busy("Запускаем узел")
        try {
            // The pause and start steps are passed as lambdas, and the final block checks with
            // daemonStarted that the daemon runs for this account and version.
            PhoneNode.changePayload(layout, loader.version, { PhoneNode.pause(context) }, { PhoneNode.start(context) }) {
                PhoneNode.daemonStarted(layout, account, loader.version)
            }
        } catch (rolledBack: PhoneNode.PayloadRolledBack) {
            // Record the version the payload was rolled back to, then rethrow.
            PhoneNode.readConfig(layout)?.let {
                // Nothing is written if no config can be read back.
                PhoneNode.writeConfig(layout, it.copy(previous = rolledBack.previous))
            }
            throw rolledBack
        }
        // The state is rebuilt from the config read back from disk, not from the local config
        // value.
        PhoneNode._state.value = PhoneNode.State(PhoneNode.readConfig(layout), true)
    } catch (e: Exception) {
        // Cancellation is rethrown so it never shows up as an install error.
        if (e is CancellationException) throw e
        AppLog.w("PhoneNode", "install failed", e)
        PhoneNode.refresh(context) // re-sync the state from disk
        // When the exception has no message, its simple class name is shown instead.
        PhoneNode._state.update { it.copy(busy = null, error = e.message ?: e.javaClass.simpleName) }
    }
}
