/*
 * Path string helpers for a remote machine whose paths may be Windows or POSIX style, choosing the
 * separator per path with isWindows. Each operation except isWindows, separator and isAbsolute
 * runs its input through norm first, so results share one form: Windows paths get backslashes and
 * a bare drive gets its root backslash, while an empty POSIX path becomes "/".
 */
package com.zenmerex.app.core.model

object RemotePath {
    private val drive = Regex("")

    /**
     * A UNC path starting with two backslashes counts as Windows even without a drive.
     */
    fun isWindows(path: String): Boolean = drive.containsMatchIn(path) || path.startsWith("\\\\")

    fun separator(path: String): Char = if (isWindows(path)) '\\' else '/'

    fun norm(path: String): String = if (isWindows(path)) {
        val s = path.replace('/', '\\').trimEnd(*charArrayOf())
        // A bare drive such as "C:" becomes "C:\" so isRoot and parent treat it as a root.
        if (s.length == 2 && s[1] == ':') "$s\\" else s
    } else path.trimEnd(*charArrayOf()).ifEmpty { "/" }

    fun isRoot(path: String): Boolean {
        val s = norm(path)
        return s == "/" || (isWindows(s) && s.length == 3 && s.endsWith(":\\"))
    }

    fun parent(path: String): String? {
        val s = norm(path)
        if (isRoot(s)) return null
        val i = s.lastIndexOf(separator(s))
        if (i < 0) return null
        return when {
            // A separator at index 2 means a direct child of a drive root, e.g. "C:\Users" gives
            // "C:\"; a path with no separator has no parent.
            isWindows(s) && i == 2 -> s.substring(0, 3)
            i == 0 -> "/"
            else -> s.substring(0, i)
        }
    }

    fun join(dir: String, name: String): String {
        val s = norm(dir)
        val sep = separator(s)
        return (if (s.endsWith(sep)) s else "$s$sep") + name
    }

    /**
     * The separator is chosen from the raw path, not the normalized one.
     */
    fun name(path: String): String = norm(path).substringAfterLast(separator(path))

    fun isInside(path: String, dir: String): Boolean {
        val p = norm(path)
        val d = norm(dir)
        val s = separator(d)
        // The separator is added before the prefix test so "/home/ab" is not inside "/home/a".
        return p == d || p.startsWith(if (d.endsWith(s)) d else d + s)
    }

    fun relative(path: String, root: String): String =
        if (!isInside(path, root)) path else norm(path).removePrefix(norm(root)).trimStart(separator(norm(root)))

    fun isAbsolute(path: String): Boolean = path.startsWith("/") || isWindows(path)
}
