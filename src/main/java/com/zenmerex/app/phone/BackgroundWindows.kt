package com.zenmerex.app.phone

import android.app.AppOpsManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import kotlin.collections.setOf

/**
 * Разрешение на фоновые окна у прошивок производителей: проверка и страницы настроек,
 * куда вести человека.
 */
object BackgroundWindows {
    // MIUI's app-op for starting windows from the background.
    private const val MIUI_BACKGROUND_START = 10021

    /**
     * Lowercased so the set lookups below ignore how the maker's name is capitalized.
     */
    private val maker: String
        get() = Build.MANUFACTURER.lowercase()

    fun xiaomi(): Boolean = maker in setOf("xiaomi", "redmi", "poco")

    fun colorOs(): Boolean = maker in setOf("oppo", "oneplus", "realme")

    /** Чья прошивка на телефоне. */
    fun vendor(): RoleCheck.Vendor = when {
        xiaomi() -> RoleCheck.Vendor.Xiaomi
        colorOs() -> RoleCheck.Vendor.ColorOs
        else -> RoleCheck.Vendor.Other
    }

    /** Хватает ли разрешений на запуск из фона — решает [RoleCheck]. */
    fun requestsOk(context: Context): Boolean =
        RoleCheck.backgroundOk(vendor(), allowed(context), RoleProbe.probe(context))

    /**
     * Разрешены ли фоновые окна; null — не Xiaomi или узнать не удалось.
     * Спрашиваем appops через скрытый checkOpNoThrow.
     */
    fun allowed(context: Context): Boolean? {
        // The app-op is checked only on Xiaomi, Redmi and Poco, so other makers get null.
        if (!xiaomi()) return null
        return runCatching {
            val ops = context.getSystemService(AppOpsManager::class.java)
            // checkOpNoThrow(int, int, String) is hidden, so it is found by reflection. Any
            // failure gives null rather than false.
            val checkOp = AppOpsManager::class.java.getMethod(
                "checkOpNoThrow", Int::class.javaPrimitiveType,
                Int::class.javaPrimitiveType, String::class.java,
            )
            val mode = checkOp.invoke(
                ops,
                MIUI_BACKGROUND_START,
                android.os.Process.myUid(),
                context.packageName,
            ) as Int
            // Any mode other than MODE_ALLOWED counts as not allowed.
            mode == AppOpsManager.MODE_ALLOWED
        }.getOrNull()
    }

    private const val PERMISSIONS =
        "miui.intent.action.APP_PERM_EDITOR"
    private const val LEGACY_PERMISSIONS =
        "com.miui.permcenter.permissions.PermissionsEditorActivity"
    private const val APP_PERMISSIONS =
        "com.miui.permcenter.permissions.AppPermissionsEditorActivity"

    /**
     * Куда вести, по порядку: на Xiaomi — редакторы прав MIUI, затем карточка приложения
     * в настройках; у остальных — сразу карточка приложения.
     */
    fun pages(context: Context): List<Intent> {
        val pkg = context.packageName
        val settings = Intent(
            Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
            Uri.parse("package:$pkg"),
        )
        if (!xiaomi()) return listOf(settings)
        // Order matters because open() stops at the first page that starts. The exact editor
        // activities come first, then the package-only editor, then app settings as the fallback.
        return listOf(
            editor(pkg, LEGACY_PERMISSIONS),
            editor(pkg, APP_PERMISSIONS),
            editor(pkg, null),
            settings,
        )
    }

    private fun editor(pkg: String, component: String?): Intent =
        Intent(PERMISSIONS).putExtra("extra_pkgname", pkg).also {
            // A class name targets one editor exactly. Without one, only the Security Center
            // package is fixed and it chooses the activity.
            if (component != null) it.setClassName(SECURITY_CENTER, component)
            else it.setPackage(SECURITY_CENTER)
        }

    private const val SECURITY_CENTER = "com.miui.securitycenter"

    /** Открывает первую из [pages], что запустилась. */
    fun open(context: Context) {
        for (page in pages(context)) {
            // NEW_TASK lets this start from a context that isn't an activity. A failed start moves
            // on to the next page. If none start, nothing happens.
            if (runCatching { context.startActivity(page.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }.isSuccess) return
        }
    }
}
