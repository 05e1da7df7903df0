package com.zenmerex.app.ui.plans

/**
 * Who made a plan item — the assistant that wrote it, or "Вы" for ones
 * created in this app.
 */
class PlanAuthor(val name: String, val pack: String?, val me: Boolean)
