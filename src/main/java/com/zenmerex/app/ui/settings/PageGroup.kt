package com.zenmerex.app.ui.settings

/** Groups on the page list. */
internal enum class PageGroup(val title: String?) {
    Top(null),
    Daily(null),
    Ai(null),
    Connect(null),
    Help(null),
    /**
     * Only this group carries a title; the others pass null.
     */
    Experimental("Экспериментальное"),
}
