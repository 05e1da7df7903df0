package com.zenmerex.app

const val TALK_INTERRUPT_HINTS: Int = 2

private const val THEME_EXTRAS = "theme.custom.extra"
