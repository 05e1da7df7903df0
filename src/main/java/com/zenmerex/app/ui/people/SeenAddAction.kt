/*
 * When run, this adds the key to the shared seen set, and adding a key that is already there
 * changes nothing.
 */
package com.zenmerex.app.ui.people

private class SeenAddAction(
    private val seen: MutableSet<String>,
    private val k: String,
) : () -> Unit {
    override fun invoke() {
        seen.add(k)
    }
}
