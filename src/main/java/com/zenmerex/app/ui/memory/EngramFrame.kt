/*
 * Declares three internal frame values, Peek, Page and Panel.
 */
package com.zenmerex.app.ui.memory

internal enum class EngramFrame { Peek, Page, Panel }
