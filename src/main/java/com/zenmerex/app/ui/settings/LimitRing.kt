/*
 * Immutable value bundling a LimitCards card with its name, window, pct, old flag and usedAt.
 */
package com.zenmerex.app.ui.settings

import com.zenmerex.app.core.accounts.LimitCards

data class LimitRing(val card: LimitCards.Card, val name: String, val window: String, val pct: Double, val old: Boolean, val usedAt: Long)
