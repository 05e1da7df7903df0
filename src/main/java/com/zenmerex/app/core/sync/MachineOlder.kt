/*
 * Wraps a single nullable cursor string as a data class.
 */
package com.zenmerex.app.core.sync

data class MachineOlder(val cursor: String?)
