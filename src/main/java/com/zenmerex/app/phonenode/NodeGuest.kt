/*
 * Refreshes three guest files in the node's rootfs from live device state: resolv.conf from the
 * active network's DNS servers, etc/group from the process's group IDs, and a PEM CA bundle from
 * the system entries of the Android CA store. refresh calls the private writers, which use the
 * public text helpers and write through NodeArchive.
 */
package com.zenmerex.app.phonenode

import android.content.Context
import android.net.ConnectivityManager
import android.system.Os
import com.zenmerex.app.core.AppLog
import java.io.File
import java.nio.file.Files
import java.nio.file.Paths
import java.security.KeyStore
import java.security.cert.X509Certificate
import java.util.Base64

/**
 * Writes guest files derived from the device: its active resolvers, the process's
 * supplementary groups and its system CA store.
 */
object NodeGuest {

    const val CA_BUNDLE = "/etc/ssl/certs/ca-certificates.crt"

    /**
     * Each step is wrapped separately, so a failure is logged as a warning and the remaining steps
     * still run.
     */
    fun refresh(context: Context, layout: NodeLayout) {
        runCatching { writeResolvConf(context, layout) }
            .onFailure { AppLog.w("PhoneNode", "guest DNS", it) }

        runCatching { writeGroups(layout) }
            .onFailure { AppLog.w("PhoneNode", "guest groups", it) }

        runCatching { writeCaBundle(layout) }
            .onFailure { AppLog.w("PhoneNode", "guest certificates", it) }
    }

    private fun writeResolvConf(context: Context, layout: NodeLayout) {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Any failure reading the active network gives an empty list, which leaves only the
        // fallback resolvers.
        val active = runCatching {
            val link = connectivity?.getLinkProperties(connectivity.activeNetwork)
            link?.dnsServers.orEmpty().mapNotNull { it.hostAddress }
        }.getOrDefault(emptyList())

        // Android's resolvers first, public resolvers as the fallback; scoped
        // addresses (with '%') are skipped.
        val servers = (active.filter { !it.contains('%') } + listOf("1.1.1.1", "8.8.8.8"))
            .distinct()
            .take(3)
        val content = servers.joinToString(separator = "", postfix = "") { "nameserver $it\n" }

        NodeArchive.writeGuestFile(layout.rootfs, "etc/resolv.conf", content)
    }

    private fun writeGroups(layout: NodeLayout) {
        // The supplementary groups plus the primary gid; duplicates are removed in
        // withAndroidGroups.
        val groups = processGroups(File("/proc/self/status").readText())
            .plus(Os.getgid())
        val current = NodeArchive.readGuestFile(layout.rootfs, "etc/group")
        val next = withAndroidGroups(current, groups)
        // Rewrite even an unchanged file if it is a symlink.
        if (next != current || Files.isSymbolicLink(NodeArchive.guestPath(layout.rootfs, "etc/group").toPath())) {
            NodeArchive.writeGuestFile(layout.rootfs, "etc/group", next)
        }
    }

    /**
     * Appends an android_<gid> line for each gid not already the third field of some line.
     * Example: root:x:0: with gids [0, 3003, 3003] gains one line, android_3003:x:3003:. Empty
     * input gets no leading newline, and input with nothing missing comes back unchanged.
     */
    fun withAndroidGroups(group: String, gids: Collection<Int>): String {
        val existing = group.lines().mapNotNull { it.split(':').getOrNull(2)?.toIntOrNull() }.toSet()
        val missing = gids.distinct().filterNot(existing::contains)
        if (missing.isEmpty()) return group

        return buildString {
            append(group)
            if (isNotEmpty() && !endsWith("\n")) append('\n')
            missing.forEach { gid -> append("android_$gid:x:$gid:\n") }
        }
    }

    /**
     * A missing Groups line or non-numeric tokens give no entries; a Groups line holding 3003 9997
     * yields [3003, 9997].
     */
    fun processGroups(status: String): List<Int> {
        val raw = status.lineSequence()
            .firstOrNull { it.startsWith("Groups:") }
            ?.substringAfter(':')
            ?.trim()
            ?: return emptyList()
        return raw.split(Regex("\\s+")).mapNotNull { it.toIntOrNull() }
    }

    /**
     * Each X509 certificate under a system: alias becomes a PEM block wrapped at 64 characters;
     * other entries are skipped, and an empty store yields an empty string.
     */
    fun caBundle(store: KeyStore): String = buildString {
        val aliases = store.aliases()
        while (aliases.hasMoreElements()) {
            val alias = aliases.nextElement()
            if (!alias.startsWith("system:")) continue
            val certificate = store.getCertificate(alias) as? X509Certificate ?: continue
            append("-----BEGIN CERTIFICATE-----\n")
            append(Base64.getMimeEncoder(64, "\n".toByteArray()).encodeToString(certificate.encoded))
            append("\n-----END CERTIFICATE-----\n")
        }
    }

    private fun writeCaBundle(layout: NodeLayout) {
        val store = KeyStore.getInstance("AndroidCAStore").apply { load(null) }
        val bundle = caBundle(store)
        // Without system certificates nothing is written and the OpenSSL link is left alone.
        if (bundle.isEmpty()) return

        NodeArchive.writeGuestFile(layout.rootfs, CA_BUNDLE.removePrefix("/"), bundle)

        // Keep the conventional OpenSSL path as well, unless it is already a symlink.
        val openssl = File(NodeArchive.guestDir(layout.rootfs, "usr/lib/ssl"), "cert.pem").toPath()
        if (!Files.isSymbolicLink(openssl)) {
            // An existing file is removed first because createSymbolicLink fails on an existing
            // path; the absolute target resolves to the bundle inside the guest.
            Files.deleteIfExists(openssl)
            Files.createSymbolicLink(openssl, Paths.get(CA_BUNDLE))
        }
    }
}
