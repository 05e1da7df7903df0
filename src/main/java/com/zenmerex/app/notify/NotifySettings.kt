/*
 * Maps per-category and in-app notification settings onto AppPrefs boolean flags under a
 * notify.<key> prefix, each reading as true when unset. The Work category keeps its on/off switch
 * and preview in AppPrefs' own notificationsEnabled and notificationPreview properties, so
 * categoryNotify and setCategoryNotify must route those two fields the same way.
 */
package com.zenmerex.app.notify

import com.zenmerex.app.AppPrefs

/** Per-category notification settings backed by AppPrefs keys. */

fun AppPrefs.categoryNotify(c: NotifyCategory): CategoryNotify {
    val pfx = "notify.${c.key}"
    return if (c == NotifyCategory.Work) {
        CategoryNotify(notificationsEnabled, flag("notify.work.sound", true), flag("notify.work.vibrate", true), notificationPreview)
    } else {
        CategoryNotify(flag("$pfx.enabled", true), flag("$pfx.sound", true), flag("$pfx.vibrate", true), flag("$pfx.preview", true))
    }
}

fun AppPrefs.setCategoryNotify(c: NotifyCategory, v: CategoryNotify) {
    val pfx = "notify.${c.key}"
    if (c == NotifyCategory.Work) {
        notificationsEnabled = v.enabled
        notificationPreview = v.preview
    } else {
        setFlag("$pfx.enabled", v.enabled)
        setFlag("$pfx.preview", v.preview)
    }
    setFlag("$pfx.sound", v.sound)
    setFlag("$pfx.vibrate", v.vibrate)
}

/**
 * In-app alerts use their own three flags, separate from every category.
 */
var AppPrefs.inAppNotify: InAppNotify
    get() = InAppNotify(
        flag("notify.inApp.sound", true),
        flag("notify.inApp.vibrate", true),
        flag("notify.inApp.banner", true),
    )
    set(v) {
        setFlag("notify.inApp.sound", v.sound)
        setFlag("notify.inApp.vibrate", v.vibrate)
        setFlag("notify.inApp.banner", v.banner)
    }
