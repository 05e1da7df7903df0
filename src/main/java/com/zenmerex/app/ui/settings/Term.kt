/*
 * Declares a private three-value enum, visible only inside this file.
 */
package com.zenmerex.app.ui.settings

private enum class Term { Forever, Until, None }
