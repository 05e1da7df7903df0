/*
 * Bundles the two navigation callbacks the memory screens call: openMap and dive.
 */
package com.zenmerex.app.ui.memory

class MemoryNav(val openMap: (ownerId: String) -> Unit, val dive: (id: String, bytes: Long) -> Unit)
