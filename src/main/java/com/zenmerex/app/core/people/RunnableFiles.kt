/*
 * Decides from a file name whether an attachment is runnable by checking its last extension
 * against a fixed set. It also supplies the warning for such files, worded by whether the file was
 * shown in its folder or only saved.
 */
package com.zenmerex.app.core.people

/**
 * Какие вложения считать «запускаемыми», и общий текст предостережения.
 */
object RunnableFiles {

    /**
     * Same text that note(true) returns.
     */
    const val NOTE =
        "Это программа или скрипт — ZenmeRex не запускает такие файлы сам. " +
            "Показал файл в папке: запускайте, только если доверяете отправителю."

    fun isRunnable(name: String): Boolean {
        // Trailing dots and spaces are stripped, so "setup.exe. " still yields "exe".
        val n = name.trim().trimEnd('.', ' ')
        val ext = n.substringAfterLast('.', "").lowercase()
        // A name with no dot gives an empty extension and is rejected, so "exe" alone is not
        // runnable while "Report.PDF.Exe" is.
        return ext.isNotEmpty() && ext != n.lowercase() && ext in EXTENSIONS
    }

    /**
     * With false, the wording says the file was saved to Downloads instead.
     */
    fun note(shown: Boolean): String =
        if (shown) {
            "Это программа или скрипт — ZenmeRex не запускает такие файлы сам. " +
                "Показал файл в папке: запускайте, только если доверяете отправителю."
        } else {
            "Это программа или скрипт — ZenmeRex не запускает такие файлы сам. " +
                "Он сохранён в «Загрузках»: открывайте его, только если доверяете отправителю."
        }

    /**
     * Entries must be lowercase because isRunnable lowercases the extension before matching.
     */
    private val EXTENSIONS = setOf(
        "exe", "com", "scr", "pif", "msi", "msp", "mst", "msix", "msixbundle",
        "appx", "appxbundle", "appref-ms", "application",
        "bat", "cmd", "ps1", "psm1", "psd1", "ps1xml", "vbs", "vbe",
        "js", "jse", "wsf", "wsh", "wsc", "hta", "jar", "lnk", "url",
        "scf", "inf", "reg", "cpl", "msc", "gadget",
        "settingcontent-ms", "library-ms", "search-ms", "iso", "img",
        "vhd", "vhdx", "chm", "xll", "sh", "apk",
        "py", "pyw", "pyz", "pyzw",
    )
}
