/*
 * Defines an internal enum, visible only within this module, with three constants: Sample, Add and
 * Check.
 */
package com.zenmerex.app.ui.settings

internal enum class Recording { Sample, Add, Check }
