/*
 * Derives every node path from nodeDir and nativeLibDir and assembles the proot command that runs
 * a program inside the rootfs. linkLibraries fills lib, which guest puts first on LD_LIBRARY_PATH
 * for the proot process, so it belongs before any guest command is started.
 */
package com.zenmerex.app.phonenode

import java.io.File
import java.nio.file.Files

/** On-disk layout of the phone node. */
class NodeLayout(
    val nodeDir: File,
    val nativeLibDir: File,
) {
    /**
     * Getters recompute the path on each access, so they always follow nodeDir.
     */
    val rootfs: File get() = nodeDir.resolve("rootfs")
    val libDir: File get() = nodeDir.resolve("lib")
    val tmpDir: File get() = nodeDir.resolve("tmp")
    val logsDir: File get() = nodeDir.resolve("logs")
    val downloadsDir: File get() = nodeDir.resolve("downloads")

    val proot: File get() = nativeLibDir.resolve("libproot.so")

    /** proot also wants this soname; bridge it to the packaged talloc library. */
    fun linkLibraries() {
        libDir.mkdirs()
        val link = libDir.resolve("libtalloc.so.2").toPath()
        // Deleting first lets repeated calls succeed, since createSymbolicLink fails on an
        // existing path.
        Files.deleteIfExists(link)
        Files.createSymbolicLink(link, nativeLibDir.resolve("libtalloc.so").toPath())
    }

    /** `proot ... /usr/bin/env -i KEY=VALUE ... <args>` with a bounded guest env. */
    fun guest(args: List<String>, server: String, asRoot: Boolean = false): NodeCommand {
        // Proot options and binds come before the guest program, and env -i then clears the
        // inherited environment, so the guest sees only guestEnv plus args.
        val argv = buildList {
            add(proot.path)
            add("-l")
            if (asRoot) add("-0")
            add("-r")
            add(rootfs.path)
            GUEST_BINDS.forEach { bind ->
                add("-b")
                add(bind)
            }
            add("-w")
            add("/root")
            add("/usr/bin/env")
            add("-i")
            guestEnv(server).forEach { (key, value) -> add("$key=$value") }
            addAll(args)
        }

        // This environment applies to the host proot process, not the guest.
        val env = mapOf(
            "PROOT_LOADER" to nativeLibDir.resolve("libproot-loader.so").path,
            "LD_LIBRARY_PATH" to "${libDir.path}:${nativeLibDir.path}",
            "PROOT_TMP_DIR" to tmpDir.path,
        )
        return NodeCommand(argv, env)
    }

    /**
     * A linked map keeps the variables in a fixed order in argv; SSL_CERT_FILE matches the bundle
     * path NodeGuest writes.
     */
    private fun guestEnv(server: String): Map<String, String> = linkedMapOf(
        "HOME" to "/root",
        "USER" to GUEST_USER,
        "LOGNAME" to GUEST_USER,
        "LANG" to "C.UTF-8",
        "TERM" to "dumb",
        "SHELL" to "/bin/bash",
        "PATH" to GUEST_PATH,
        "NO_COLOR" to "1",
        "SSL_CERT_FILE" to "/etc/ssl/certs/ca-certificates.crt",
        "HAPPIER_NO_BROWSER_OPEN" to "1",
        "HAPPIER_SERVER_URL" to server,
        "HAPPIER_WEBAPP_URL" to server,
        "HAPPIER_CODEX_NO_SANDBOX" to "1",
        MARKER to "1",
    )

    companion object {
        const val GUEST_PATH =
            "/root/.local/bin:/root/.opencode/bin:/opt/zenmerex/current/node/bin:/usr/local/sbin:/usr/local/bin:/usr/sbin:/usr/bin:/sbin:/bin"
        const val GUEST_USER = "zenmerex"
        const val HAPPIER = "/opt/zenmerex/current/happier"
        const val MARKER = "ZENMEREX_PHONE_NODE"
        // Each entry becomes a -b pair binding the host path at the same guest path.
        val GUEST_BINDS = listOf("/dev", "/proc", "/sys")
    }
}
