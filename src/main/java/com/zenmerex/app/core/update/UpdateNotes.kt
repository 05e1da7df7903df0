package com.zenmerex.app.core.update

/**
 * Описание версии из канала обновлений: служебные комментарии `<!-- … -->` снимаются,
 * переносы строк сохраняются.
 */
internal object UpdateNotes {

    /** Текст на случай, когда описания нет. */
    const val NONE = "Описание этой версии появится в истории изменений."

    /** Служебные HTML-комментарии, в том числе многострочные. */
    private val MARK = Regex("<!--.*?-->", RegexOption.DOT_MATCHES_ALL)

    /**
     * Null when only comments and whitespace remain, so "<!-- x -->\n" gives null.
     */
    fun clean(raw: String?): String? = raw?.replace(MARK, "")?.trim()?.takeIf { it.isNotEmpty() }

    fun ofNode(app: UpdateChannel.Entry?): String? = clean(app?.notes)
}
