package com.zenmerex.app.ui.common

/**
 * How worried a notice is allowed to be.
 */
enum class NoticeTone { Accent, Warning, Danger }
