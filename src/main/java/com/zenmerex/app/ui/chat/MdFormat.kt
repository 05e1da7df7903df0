package com.zenmerex.app.ui.chat

/** A Markdown format, with the marker that wraps text in it. */
enum class MdFormat(val marker: String) {
    /**
     * The same marker goes on both sides, e.g. Bold turns x into **x**.
     */
    Bold("**"), Italic("_"), Strike("~~"), Code("`"),
}
