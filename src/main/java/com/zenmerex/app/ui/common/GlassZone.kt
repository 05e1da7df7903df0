package com.zenmerex.app.ui.common

/** Zones where the glass can be applied, each with its display title. */
enum class GlassZone(val title: String) { Panels("Панели"), Fields("Поиск и поле"), Menus("Меню") }
