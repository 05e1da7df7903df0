/*
 * Wraps a node so hash maps compare it by reference, using an identity hash computed once at
 * construction.
 */
package com.hrm.latex.renderer.layout

import com.hrm.latex.parser.model.LatexNode

internal class NodeIdentity(private val node: LatexNode) {
    private val hash: Int = layoutIdentityHashCode(node)
    override fun hashCode(): Int = hash
    override fun equals(other: Any?): Boolean = other is NodeIdentity && node === other.node
}
