package com.zenmerex.app.ui.games.tables

/**
 * النتيجة الكبيرة: جانبان وسطر فرعي تحتهما.
 */
data class HeadScore(val left: ScoreSide, val right: ScoreSide, val sub: String)
