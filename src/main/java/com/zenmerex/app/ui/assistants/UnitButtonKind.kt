package com.zenmerex.app.ui.assistants

/**
 * The colour family a [UnitButton] draws in.
 */
enum class UnitButtonKind { Plain, Lit, Off, End }
