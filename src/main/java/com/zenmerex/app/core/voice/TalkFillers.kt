package com.zenmerex.app.core.voice

/** Filler setting, with its wire value. */
enum class TalkFillers(val wire: String) { Often("often"), Rare("rare"), Off("off") }
