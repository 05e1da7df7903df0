package com.zenmerex.app.phonenode

import android.content.Context
import android.content.Intent
import android.os.Build
import android.provider.Settings
import androidx.core.content.ContextCompat
import com.zenmerex.app.AppPrefs
import com.zenmerex.app.core.AppLog
import com.zenmerex.app.core.auth.AuthService
import com.zenmerex.app.core.crypto.B64
import com.zenmerex.app.core.model.LocalMachineNames
import com.zenmerex.app.core.model.str
import com.zenmerex.app.core.model.with
import com.zenmerex.app.core.sync.AgentTools
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.core.update.UpdateChannel
import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream
import java.nio.file.Files
import java.nio.file.Paths
import java.nio.file.StandardCopyOption
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

/**
 * This phone as a node: the Happier CLI runs inside an Ubuntu guest started through proot.
 */
object PhoneNode {

    /** OpenCode binary inside the guest rootfs. */
    private const val OPENCODE = "root/.opencode/bin/opencode"

    /** Working directory of the node inside the guest. */
    const val WORK_DIR = "/root/work"
    private const val VERSIONS = "opt/zenmerex/versions"

    /** Model written into the guest's OpenCode config. */
    const val DEFAULT_MODEL = "opencode/big-pickle"

    /** Name under which the local machine is shown. */
    const val NAME = "Этот телефон"

    /** Marker file: Android refused to start the node from the background. */
    const val REFUSED = "start-refused"

    /** Marker file of an ongoing payload change; the watchdog does not restart the node while it is fresh. */
    private const val UPDATING = "updating"

    /** How long to wait for the started node's daemon to report itself running. */
    private const val START_BUDGET_MS = 3 * 60 * 1000L

    @Serializable
    data class Config(
        val server: String,
        val machineId: String,
        /** Version of the ZenmeRex payload. */
        val payload: String,
        val enabled: Boolean = true,
        /** The version the node went back to when [payload] did not start. */
        val previous: String? = null,
    )

    /** What is happening now, so the section shows progress. */
    data class Busy(val step: String, val fraction: Float? = null)

    data class State(
        val config: Config? = null,
        /** Whether the node's processes were alive at the last check. */
        val running: Boolean = false,
        val busy: Busy? = null,
        val error: String? = null,
    )

    private var job: Job? = null
    internal val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state

    /**
     * SupervisorJob keeps one failed job from cancelling the scope for later jobs.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val json = Json { ignoreUnknownKeys = true }

    /** Starts the installation in the background unless another job is still running. */
    fun beginInstall(context: Context, client: HappierClient, prefs: AppPrefs) {
        // Only one install or uninstall runs at a time. A second call while one is active is
        // dropped without notice.
        if (job?.isActive == true) return
        job = scope.launch { install(context, client, prefs) }
    }

    /** Starts the removal in the background unless another job is still running. */
    fun beginUninstall(context: Context, prefs: AppPrefs) {
        if (job?.isActive == true) return
        job = scope.launch { uninstall(context, prefs) }
    }

    fun layout(context: Context) = NodeLayout(
        File(context.filesDir, "node"),
        File(context.applicationInfo.nativeLibraryDir ?: ""),
    )

    private fun configFile(layout: NodeLayout) = File(layout.nodeDir, "node.json")

    /**
     * A missing, unreadable or malformed file gives null and is treated as not installed. Unknown
     * keys are ignored.
     */
    fun readConfig(layout: NodeLayout): Config? = runCatching {
        json.decodeFromString(Config.serializer(), configFile(layout).readText())
    }.getOrNull()

    internal fun writeConfig(layout: NodeLayout, config: Config) {
        layout.nodeDir.mkdirs()
        configFile(layout).writeText(json.encodeToString(Config.serializer(), config))
    }

    fun init(context: Context) {
        AgentTools.localInstaller = localInstaller(context.applicationContext)
        val config = readConfig(layout(context))
        // An installed node is known locally as this phone.
        LocalMachineNames.byId = config?.let { mapOf(it.machineId to NAME) } ?: emptyMap()
        _state.value = State(
            config = config,
            running = config != null && nodePids(layout(context)).isNotEmpty(),
        )
    }

    /** Adds `displayName` to the machine metadata unless it already has a non-blank one. */
    fun named(metadata: JsonObject, device: String): JsonObject =
        if (metadata["displayName"].str.isNullOrBlank()) {
            metadata.with("displayName", JsonPrimitive(device))
        } else {
            metadata
        }

    /** The `device_name` setting, or manufacturer and model. */
    fun deviceName(context: Context): String {
        val device = runCatching {
            Settings.Global.getString(context.contentResolver, "device_name")
        }.getOrNull()
        // device is non-null here because of the blank check.
        if (device.isNullOrBlank().not()) return device!!

        val model = Build.MODEL
        val brand = Build.MANUFACTURER
        // Brand "samsung" and model "SM-S911B" give "Samsung SM-S911B". Brand "OnePlus" and model
        // "ONEPLUS A6003" keep the model alone.
        return if (model.startsWith(brand, ignoreCase = true)) model
        else "${brand.replaceFirstChar { it.uppercaseChar() }} $model"
    }

    /** Sets the visible machine name; a failure is only logged. */
    suspend fun nameMachine(context: Context, client: HappierClient, machineId: String) {
        runCatching { client.updateMachineMetadata(machineId) { named(it, deviceName(context)) } }
            .onFailure { AppLog.w("PhoneNode", "machine name not set", it) }
    }

    /** Re-reads the config and whether the node is running. */
    fun refresh(context: Context) {
        val layout = layout(context)
        val config = readConfig(layout)
        val running = config != null && nodePids(layout).isNotEmpty()
        _state.update { it.copy(config = config, running = running) }
    }

    internal fun busy(step: String, fraction: Float? = null) {
        _state.update { it.copy(busy = Busy(step, fraction), error = null) }
    }

    suspend fun install(context: Context, client: HappierClient, prefs: AppPrefs) =
        withContext(Dispatchers.IO) { runInstall(context, client, prefs) }

    /**
     * Stops the running node without disabling it.
     * Returns `true` if the node had been running.
     */
    internal fun pause(context: Context): Boolean {
        val layout = layout(context)
        // When nothing is running, the service is not contacted at all.
        if (nodePids(layout).isEmpty()) return false
        runCatching {
            context.startService(
                Intent(context, PhoneNodeService::class.java)
                    .setAction("com.zenmerex.app.phonenode.STOP"),
            )
        }.onFailure { AppLog.w("PhoneNode", "pause: the service was not reached", it) }
        // The guest processes are killed whether or not the STOP intent reached the service.
        killAll(layout)
        return true
    }

    /** Autostart after a reboot. */
    fun onBoot(
        context: Context,
        start: (Intent) -> Unit = { ContextCompat.startForegroundService(context, it) },
    ) {
        val config = readConfig(layout(context)) ?: return
        if (!config.enabled) return
        try {
            start(
                Intent(context, PhoneNodeService::class.java)
                    .setAction("com.zenmerex.app.phonenode.AUTOSTART")
                    .putExtra("offer", "Reboot"),
            )
        } catch (e: Exception) {
            AppLog.w("PhoneNode", "autostart refused", e)
            // Offer a manual start and let the watchdog retry.
            PhoneNodeService.offerStart(context, PhoneNodeService.Offer.Reboot)
            // The watchdog is armed here only when the boot start was refused.
            NodeWatchdog.arm(context)
        }
    }

    /** Makes sure an installed and enabled node is actually running. */
    fun watch(
        context: Context,
        running: () -> Boolean = { NodeWatchdog.serviceRunning(context) },
        start: (Intent) -> Unit = { ContextCompat.startForegroundService(context, it) },
    ) {
        val layout = layout(context)
        val config = readConfig(layout) ?: return
        if (!config.enabled) return
        NodeWatchdog.arm(context)
        // No start while the service runs or a fresh payload change is in progress. The watchdog
        // stays armed in both cases.
        if (running() || updating(layout)) return
        val refusalFlag = File(layout.nodeDir, REFUSED)
        // An existing refusal flag silences the exit record and the restart line, so repeated
        // refusals do not flood the node log.
        val refused = refusalFlag.exists()
        if (!refused) {
            NodeLog.recordExits(context, layout)
            NodeLog.append(layout, "the watchdog found the node stopped; starting it again")
        }
        try {
            start(
                Intent(context, PhoneNodeService::class.java)
                    .setAction("com.zenmerex.app.phonenode.AUTOSTART"),
            )
        } catch (e: Exception) {
            AppLog.w("PhoneNode", "watchdog start refused", e)
            // Only the first refusal goes to the node log.
            if (!refused) NodeLog.append(
                layout,
                "Android did not let the node start from the background (${e.javaClass.simpleName})",
            )
            // The flag is rewritten on every refusal, with the exception's class name as its
            // content.
            refusalFlag.writeText(e.javaClass.simpleName)
            PhoneNodeService.offerStart(context, PhoneNodeService.Offer.Stopped, refused)
        }
    }

    /** Enables the node and starts [PhoneNodeService]. */
    fun start(context: Context) {
        val layout = layout(context)
        // Without a config nothing is written, but the service is still started.
        readConfig(layout)?.let { writeConfig(layout, it.copy(enabled = true)) }
        ContextCompat.startForegroundService(context, Intent(context, PhoneNodeService::class.java))
        refresh(context)
    }

    /** Disables the node and stops its processes. */
    fun stop(context: Context) {
        val layout = layout(context)
        readConfig(layout)?.let { writeConfig(layout, it.copy(enabled = false)) }
        NodeWatchdog.disarm(context)
        context.startService(
            Intent(context, PhoneNodeService::class.java).setAction("com.zenmerex.app.phonenode.STOP"),
        )
        killAll(layout)
        // The config is re-read so the state shows enabled = false.
        val config = readConfig(layout)
        _state.update { it.copy(config = config, running = false) }
    }

    suspend fun uninstall(context: Context, prefs: AppPrefs) =
        withContext(Dispatchers.IO) {
            // The node is stopped first so no guest process holds the files being deleted.
            stop(context)
            NodeArchive.delete(layout(context).nodeDir)
            refresh(context)
        }

    // ------------------------------------------------------------- payload

    /** Creates the node directories, links the libraries and checks that proot runs. */
    internal fun prepare(layout: NodeLayout) {
        busy("Готовим место")
        listOf(layout.rootfs, layout.libDir, layout.tmpDir, layout.logsDir, layout.downloadsDir)
            .forEach { it.mkdirs() }
        layout.linkLibraries()
        val check = run(NodeCommand(listOf(layout.proot.path, "--version"), layout.guest(emptyList(), "").env), 30)
        // The first 300 characters of the error are kept here. Other failures keep the last 300.
        if (check.code != 0) throw IOException("proot не запускается: ${(check.err + check.out).trim().take(300)}")
    }

    /** Guest user for our UID, hosts file, working and temp directories, curl. */
    internal fun setUpGuest(context: Context, layout: NodeLayout) {
        busy("Настраиваем Ubuntu")
        val rootfs = layout.rootfs
        val uid = android.os.Process.myUid()
        val passwd = NodeArchive.readGuestFile(rootfs, "etc/passwd")
        // The zenmerex user and group are added only once. Our Android UID serves as both uid and
        // gid.
        if (passwd.lines().none { it.startsWith("zenmerex:") }) {
            NodeArchive.writeGuestFile(
                rootfs, "etc/passwd", "${passwd}zenmerex:x:$uid:$uid:ZenmeRex:/root:/bin/bash\n",
            )
            val group = NodeArchive.readGuestFile(rootfs, "etc/group")
            NodeArchive.writeGuestFile(rootfs, "etc/group", "${group}zenmerex:x:$uid:\n")
        }
        // hosts is overwritten on every setup.
        NodeArchive.writeGuestFile(rootfs, "etc/hosts", "127.0.0.1 localhost\n::1 localhost ip6-localhost ip6-loopback\n")
        NodeGuest.refresh(context, layout)
        NodeArchive.guestDir(rootfs, "root/work")
        // /tmp must be writable for everyone.
        NodeArchive.guestDir(rootfs, "tmp").apply {
            // false makes the permission apply to all users, not only the owner.
            setWritable(true, false)
            setExecutable(true, false)
        }
        ensureCurl(layout)
    }

    /**
     * Installs curl into the guest from a temporary apt source list; a failure is only logged.
     */
    private fun ensureCurl(layout: NodeLayout) {
        if (File(layout.rootfs, "usr/bin/curl").exists()) return
        busy("Ставим curl")
        val (uri, suite) = aptSource(
            NodeArchive.readGuestFile(layout.rootfs, "etc/apt/sources.list.d/ubuntu.sources"),
        )
        NodeArchive.writeGuestFile(
            layout.rootfs, "tmp/zenmerex-apt/main.sources",
            "Types: deb\nURIs: $uri\nSuites: $suite $suite-updates\nComponents: main\n" +
                "Signed-By: /usr/share/keyrings/ubuntu-archive-keyring.gpg\n",
        )
        // The empty list file replaces the guest's sources.list, so apt sees only the temporary
        // source written above.
        NodeArchive.writeGuestFile(layout.rootfs, "tmp/zenmerex-apt/none.list", "")
        val ran = runCatching {
            // dpkg's result is ignored. The script exits with apt-get's status and removes the
            // package lists and the temporary sources in every case.
            run(
                layout.guest(
                    listOf(
                        "/usr/bin/env", "DEBIAN_FRONTEND=noninteractive", "/bin/sh", "-c",
                        "dpkg --configure -a >/dev/null 2>&1; " +
                            "apt-get -o Dir::Etc::SourceList=/tmp/zenmerex-apt/none.list " +
                            "-o Dir::Etc::SourceParts=/tmp/zenmerex-apt update && " +
                            "apt-get -o Dir::Etc::SourceList=/tmp/zenmerex-apt/none.list " +
                            "-o Dir::Etc::SourceParts=/tmp/zenmerex-apt install -y --no-install-recommends curl; " +
                            "s=\$?; rm -rf /var/lib/apt/lists/* /tmp/zenmerex-apt; exit \$s",
                    ),
                    "",
                    true,
                ),
                600,
            )
        }.onFailure { AppLog.w("PhoneNode", "curl not installed", it) }.getOrNull()
        // A null result means the run itself threw and was logged above. Here a non-zero exit or a
        // missing binary is logged, and setup goes on.
        if (ran != null && (ran.code != 0 || !File(layout.rootfs, "usr/bin/curl").exists())) {
            AppLog.w("PhoneNode", "curl not installed (${ran.code}): ${(ran.err + ran.out).trim().takeLast(300)}")
        }
    }

    /** Mirror and suite from the guest's `ubuntu.sources`, with defaults for the architecture. */
    internal fun aptSource(sources: String): Pair<String, String> {
        val uri = sources.lineSequence().firstOrNull { it.startsWith("URIs:") }
            ?.substringAfter(':')?.trim()?.split(Regex("\\s+"))?.firstOrNull()
        val suite = sources.lineSequence().firstOrNull { it.startsWith("Suites:") }
            ?.substringAfter(':')?.trim()?.split(Regex("\\s+"))?.firstOrNull()
        val fallback = if (NodeParts.arch == "x64") "http://archive.ubuntu.com/ubuntu/"
        else "http://ports.ubuntu.com/ubuntu-ports/"
        // A URI not starting with http falls back to the architecture's mirror. A suite that is
        // not plain lowercase letters, such as "noble-updates" or a missing line, falls back to
        // "noble".
        return (uri?.takeIf { it.startsWith("http") } ?: fallback) to
            (suite?.takeIf { Regex("[a-z]+").matches(it) } ?: "noble")
    }

    /** Downloads and unpacks the payload unless that version is already there. */
    internal suspend fun fetchPayload(layout: NodeLayout, part: UpdateChannel.Entry) {
        if (payloadReady(layout, part.version)) return
        busy("Скачиваем ZenmeRex ${part.version}", 0f)
        val file = UpdateChannel.download(part, layout.downloadsDir) { done, total ->
            busy("Скачиваем ZenmeRex ${part.version}", fraction(done, total))
        }
        busy("Распаковываем ZenmeRex ${part.version}")
        unpackPayload(layout, part.version) { FileInputStream(file) }
        // The archive is deleted only after a successful unpack.
        file.delete()
    }

    internal fun payloadReady(layout: NodeLayout, version: String): Boolean =
        File(NodeArchive.guestDir(layout.rootfs, VERSIONS), "$version/happier").exists()

    /** Unpacks into `<version>.part` first and moves it into place atomically. */
    internal fun unpackPayload(layout: NodeLayout, version: String, open: () -> InputStream) {
        val versions = NodeArchive.guestDir(layout.rootfs, VERSIONS)
        val staging = File(versions, "$version.part")
        // Leftovers of an interrupted unpack are cleared first so they cannot mix with the new
        // archive.
        NodeArchive.delete(staging)
        open().use { NodeArchive.extractTarGz(it, layout.rootfs, "$VERSIONS/$version.part") }

        val dist = File(versions, version)
        // A directory of the same version is removed first because moving onto a non-empty
        // directory fails. payloadReady looks only at the final name, so a half-unpacked .part
        // never counts as ready.
        NodeArchive.delete(dist)
        Files.move(staging.toPath(), dist.toPath(), StandardCopyOption.ATOMIC_MOVE)
    }

    /** The version `opt/zenmerex/current` points to. */
    private fun currentPayload(layout: NodeLayout): String? =
        runCatching {
            Files.readSymbolicLink(NodeArchive.guestPath(layout.rootfs, "opt/zenmerex/current")
                .toPath())
                .fileName.toString()
        }.getOrNull()

    /**
     * Switches the node to [version]. If it does not start, goes back to the previous
     * version when there is one and throws [PayloadRolledBack].
     */
    internal suspend fun changePayload(
        layout: NodeLayout,
        version: String,
        stop: () -> Unit,
        start: () -> Unit,
        started: suspend () -> Boolean,
    ) {
        // Rollback is possible only when the current link names a different version whose happier
        // binary is still unpacked. Otherwise a failed start just throws.
        val previous = currentPayload(layout)?.takeIf { it != version && payloadReady(layout, it) }
        val marker = File(layout.nodeDir, UPDATING)
        // The marker is written before stop(), so the watchdog does not restart the node in the
        // gap while it is down. finally removes it even when the switch throws.
        marker.writeText(version)
        try {
            stop()
            pointAt(layout, version)
            start()
            if (!started()) {
                if (previous == null) throw IOException("ZenmeRex $version не запустился")
                AppLog.w("PhoneNode", "payload $version did not start; back to $previous")
                stop()
                pointAt(layout, previous)
                start()
                // The previous version is running again, but this still throws so the caller knows
                // the update did not take.
                throw PayloadRolledBack(version, previous)
            }
            // Old versions are removed only after the new one has started. After a rollback the
            // exception skips this, so both versions stay on disk.
            removeOldPayloads(layout, version)
        } finally {
            marker.delete()
        }
    }

    private fun pointAt(layout: NodeLayout, version: String) {
        // The relative target resolves against opt/zenmerex, so it stays inside the guest.
        // currentPayload reads its last element back as the version name.
        relink(layout.rootfs, "opt/zenmerex/current", "versions/$version")
        // The absolute target is a guest path and resolves only when seen through proot.
        relink(layout.rootfs, "usr/local/bin/happier", "/opt/zenmerex/current/happier")
    }

    /** A payload change is in progress and its marker is not stale yet. */
    internal fun updating(layout: NodeLayout): Boolean {
        val marker = File(layout.nodeDir, UPDATING)
        // 360_000 ms is 6 min, twice START_BUDGET_MS. A marker left by a crash mid-change stops
        // blocking the watchdog after that.
        return marker.exists() && System.currentTimeMillis() - marker.lastModified() < 360_000L
    }

    class PayloadRolledBack(
        val version: String,
        val previous: String,
    ) : IOException(
        "ZenmeRex $version не запустился — узел вернулся на $previous",
    )

    /** CLI path of a payload version inside the guest. */
    internal fun happierOf(version: String) = "/opt/zenmerex/versions/$version/happier"

    internal fun checkPayload(layout: NodeLayout, version: String) {
        val ran = run(layout.guest(listOf(happierOf(version), "--version"), ""), 120)
        if (ran.code != 0) {
            throw IOException("ZenmeRex $version не запускается: ${(ran.err + ran.out).trim().takeLast(300)}")
        }
    }

    /** Polls `daemon status` until the daemon runs or [START_BUDGET_MS] passes. */
    internal suspend fun daemonStarted(layout: NodeLayout, server: String, version: String): Boolean {
        // A status call that throws or times out counts as not running. With 5 s pauses and up to
        // 60 s per call, the 3 min budget allows at most 36 polls.
        val deadline = System.currentTimeMillis() + START_BUDGET_MS
        while (System.currentTimeMillis() < deadline) {
            val status = runCatching {
                run(layout.guest(listOf(happierOf(version), "daemon", "status", "--json"), server), 60)
            }.getOrNull()
            if (status != null && NodeCli.daemonRunning(status.out)) return true
            delay(5_000)
        }
        return false
    }

    /** Installs OpenCode into the guest (when missing or [force]d) and writes its config. */
    internal fun installOpenCode(layout: NodeLayout, force: Boolean, progress: (String, Float?) -> Unit) {
        if (force || !File(layout.rootfs, OPENCODE).exists()) {
            val file = File(layout.downloadsDir, "opencode.tar.gz")
            progress("Скачиваем OpenCode", 0f)
            NodeParts.fetch(NodeParts.openCode(), file) { done, total ->
                progress("Скачиваем OpenCode", fraction(done, total))
            }
            progress("Распаковываем OpenCode", null)
            FileInputStream(file).use { NodeArchive.extractTarGz(it, layout.rootfs, "root/.opencode/bin") }
            file.delete()
        }
        // The config is rewritten on every call, even when OpenCode is already present.
        NodeArchive.writeGuestFile(
            layout.rootfs, "root/.config/opencode/opencode.json",
            "{\n  \"\$schema\": \"https://opencode.ai/config.json\",\n  \"model\": \"opencode/big-pickle\",\n  \"autoupdate\": false\n}\n",
        )
    }

    internal fun localInstaller(context: Context): AgentTools.LocalInstaller = PhoneNodeLocalInstaller(context)

    /** Deletes every payload version except [keep]. */
    internal fun removeOldPayloads(layout: NodeLayout, keep: String) {
        // A missing directory removes nothing. Leftover .part directories are removed too.
        NodeArchive.guestDir(layout.rootfs, VERSIONS).listFiles()
            ?.filter { it.name != keep }
            ?.forEach { NodeArchive.delete(it) }
    }

    private fun relink(rootfs: File, link: String, target: String) {
        val path = NodeArchive.guestPath(rootfs, link)
        Files.createDirectories(path.toPath().parent)
        // Delete-then-create is not atomic, and the link is missing for a moment in between.
        Files.deleteIfExists(path.toPath())
        Files.createSymbolicLink(path.toPath(), Paths.get(target))
    }

    /** Links the node to the account of [client]; returns the machine id. */
    internal suspend fun link(
        layout: NodeLayout, client: HappierClient, server: String, happier: String,
    ): String {
        val status = run(layout.guest(listOf(happier, "auth", "status", "--json"), server), 120)
        val linked = readConfig(layout)?.machineId
        // An earlier link is reused only when the CLI reports itself authenticated and the config
        // still holds a machine id.
        if (NodeCli.authenticated(status.out) && linked != null) return linked

        val request = run(layout.guest(listOf(happier, "auth", "request", "--json"), server), 120)
        val publicKey = NodeCli.requestedPublicKey(request.out)
            ?: throw IOException("сервер не ответил узлу: ${(request.err + request.out).trim().takeLast(300)}")

        val target = AuthService.LinkTarget(B64.dec(publicKey), server)
        when (AuthService.approveLink(client.creds, target)) {
            AuthService.ApproveResult.Approved -> {}
            AuthService.ApproveResult.AlreadyUsed ->
                throw IOException("запрос узла уже использован — попробуйте ещё раз")
            AuthService.ApproveResult.Expired ->
                throw IOException("запрос узла устарел — попробуйте ещё раз")
        }

        val wait = run(
            layout.guest(listOf(happier, "auth", "wait", "--public-key", publicKey, "--json"), server),
            300,
        )
        // Only stderr goes into this error.
        return NodeCli.linkedMachineId(wait.out)
            ?: throw IOException("узел не принял ключи: ${wait.err.trim().takeLast(300)}")
    }

    // ------------------------------------------------------------- processes

    /** Exit code and output of a finished command. */
    data class Ran(val code: Int, val out: String, val err: String)

    internal fun run(cmd: NodeCommand, timeoutSeconds: Long): Ran {
        /**
         * cmd.env is added to the environment this app's process passes down, not used in place of
         * it.
         */
        val process = ProcessBuilder(cmd.argv).apply { environment().putAll(cmd.env) }.start()
        /**
         * Closing stdin gives the child an immediate end of input, so a guest command that prompts
         * or reads stdin fails instead of waiting until the timeout.
         */
        process.outputStream.close()

        // Streams are read on their own threads so a full pipe buffer cannot block the child.
        var out = ""
        var err = ""
        val reader = listOf(
            Thread { out = process.inputStream.bufferedReader().readText() },
            Thread { err = process.errorStream.bufferedReader().readText() },
        )
        reader.forEach(Thread::start)
        /**
         * On timeout the process is force-killed and the call throws, so the caller never gets
         * partial output for a command that hung.
         */
        if (!process.waitFor(timeoutSeconds, TimeUnit.SECONDS)) {
            process.destroyForcibly()
            throw IOException("команда узла не ответила за $timeoutSeconds с: ${cmd.argv.takeLast(3).joinToString(" ")}")
        }
        /**
         * Each reader gets at most 5 s after exit. A stream whose reader has not finished by then
         * stays an empty string in the result.
         */
        reader.forEach { it.join(5_000) }
        return Ran(process.exitValue(), out, err)
    }

    /**
     * Processes of our guest: found in `/proc` by the rootfs path in their command line
     * or by `ZENMEREX_PHONE_NODE=1` in their environment.
     */
    internal fun nodePids(layout: NodeLayout): List<Int> {
        val myPid = android.os.Process.myPid()
        val rootfs = layout.rootfs.path
        return File("/proc").listFiles()?.mapNotNull { entry ->
            val pid = entry.name.toIntOrNull()?.takeIf { it != myPid } ?: return@mapNotNull null
            // Entries that cannot be read, such as processes of other users or ones that exited
            // meanwhile, are skipped rather than failing the scan.
            val cmdline = runCatching { File(entry, "cmdline").readBytes() }.getOrNull()
                ?: return@mapNotNull null
            // The command line is split at NUL bytes and must contain the rootfs path as a whole
            // argument. A substring of a longer argument does not match.
            if (String(cmdline, Charsets.UTF_8).split('\u0000').contains(rootfs)) return@mapNotNull pid
            val environ = runCatching { File(entry, "environ").readBytes() }.getOrNull()
                ?: return@mapNotNull null
            pid.takeIf { String(environ, Charsets.UTF_8).split('\u0000').contains("ZENMEREX_PHONE_NODE=1") }
        } ?: emptyList()
    }

    /** SIGTERM to the guest, then a kill for whatever is still alive after ~3 s. */
    internal fun killAll(layout: NodeLayout) {
        val pids = nodePids(layout)
        if (pids.isEmpty()) return
        pids.forEach { android.os.Process.sendSignal(it, 15) }
        // 30 checks 100 ms apart give the processes about 3 s to exit after SIGTERM, signal 15.
        repeat(30) {
            if (nodePids(layout).isEmpty()) return
            Thread.sleep(100)
        }
        // killProcess sends SIGKILL, which cannot be caught.
        nodePids(layout).forEach(android.os.Process::killProcess)
    }

    /** Download progress in 0..1, or null when the size is unknown. */
    internal fun fraction(done: Long, total: Long): Float? =
        if (total > 0) (done.toFloat() / total).coerceIn(0f, 1f) else null
}
