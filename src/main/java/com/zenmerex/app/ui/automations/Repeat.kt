/*
 * Lists schedule repeat modes, each with a Russian display title.
 */
package com.zenmerex.app.ui.automations

enum class Repeat(val title: String) { Daily("Каждый день"), Weekdays("По будням"), Weekly("Раз в неделю"), Hours("Каждые N часов"), Manual("Вручную"), Cron("Cron") }
