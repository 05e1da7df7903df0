package com.zenmerex.app

/** Режим выбора светлой/тёмной темы. `System` следует настройке ОС, явные режимы её переопределяют. */
enum class ThemeMode { System, Light, Dark }
