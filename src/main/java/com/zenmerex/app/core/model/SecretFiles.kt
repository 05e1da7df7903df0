/*
 * Flags a file as likely holding a key or password by matching its name and path, lower-cased,
 * against fixed lists of folders, extensions, prefixes and words.
 */
package com.zenmerex.app.core.model

/**
 * Heuristic check whether a file, by its name or path, looks like it holds a key or a password.
 */
object SecretFiles {
    const val REASON = "похоже на ключ или пароль"

    private val folders = listOf(".ssh", ".gnupg", ".aws", ".config", ".git")
    private val extensions = listOf(".env", ".pem", ".key", ".p12", ".pfx", ".kdbx")
    private val prefixes = listOf("id_rsa", "id_ed25519")
    private val words = listOf("credential", "secret", "token", "password", "passwd", "пароль", "пароли")

    fun looksSecret(name: String, path: String? = null): Boolean {
        val parts = (path ?: "").split('/', '\\').filter { it.isNotEmpty() }
        // Only directory segments count, so "home/u/.ssh/config" is flagged, while a file named
        // ".ssh" is not flagged by this check.
        if (parts.dropLast(1).any { it.lowercase() in folders }) return true
        // Checks both the given name and the path's last segment.
        return listOfNotNull(name, parts.lastOrNull()).any { candidate ->
            val lower = candidate.lowercase()
            // Words match anywhere, so "tokenizer.py" is flagged.
            lower == ".env" || lower.startsWith(".env.") ||
                extensions.any { lower.endsWith(it) } ||
                prefixes.any { lower.startsWith(it) } ||
                words.any { lower.contains(it) }
        }
    }
}
