/*
 * Caches measured node layouts in an LRU keyed by a CacheKey built from the node and render
 * context. It refuses to cache subtrees that contain references, subequations or numbered
 * environments, because their layout depends on numbering state outside the node. Call
 * beginMeasure before each pass: it drops every entry when the text measurer, density or font
 * scale changes, and it always resets the per-pass cacheability memo. getNode counts each call as
 * a hit, miss or bypass, and putNode applies the same cacheability test before storing.
 */
package com.hrm.latex.renderer.layout

import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.unit.Density
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.model.RenderContext

/**
 * Bounded cache for measured node subtrees.
 */
class LayoutCache(maxSize: Int = DEFAULT_MAX_SIZE) {
    /**
     * A maxSize of 0 disables the cache: every getNode counts a bypass and putNode stores nothing.
     */
    private val enabled = maxSize > 0
    private val nodeCache = LruCache<CacheKey, NodeLayout>(maxSize)
    /**
     * Memo of isCacheable results, keyed by node reference rather than equality, so distinct but
     * equal nodes are judged separately.
     */
    private val cacheability = HashMap<NodeIdentity, Boolean>()
    private var textMeasurer: TextMeasurer? = null
    private var density: Float? = null
    private var fontScale: Float? = null

    var hits: Int = 0
        private set
    var misses: Int = 0
        private set
    var bypasses: Int = 0
        private set

    fun beginMeasure(measurer: TextMeasurer, density: Density) {
        // The stored fields start as null, so the first call always reads as a change, clears the
        // cache and records the measurer.
        val densityChanged = this.density != density.density || fontScale != density.fontScale
        if (textMeasurer !== measurer || densityChanged) {
            clear()
            this.textMeasurer = measurer
            this.density = density.density
            this.fontScale = density.fontScale
        }
        // The cacheability memo is cleared on every pass, even when cached layouts survive.
        cacheability.clear()
    }

    fun getNode(node: LatexNode, context: RenderContext): NodeLayout? {
        if (!enabled) {
            bypasses++
            return null
        }
        val key = CacheKey(node, context)
        val cached = nodeCache.get(key)
        if (cached != null) {
            hits++
            return cached
        }
        // A stored layout is returned before this check, so only lookups that miss and fall on
        // uncacheable nodes count as bypasses instead of misses.
        if (!isCacheable(node)) {
            bypasses++
            return null
        }
        misses++
        return null
    }

    fun putNode(node: LatexNode, context: RenderContext, layout: NodeLayout) {
        if (!enabled) return
        if (!isCacheable(node)) return
        nodeCache.set(CacheKey(node, context), layout)
    }

    private fun isCacheable(node: LatexNode): Boolean {
        val identity = NodeIdentity(node)
        cacheability[identity]?.let { return it }

        // These nodes depend on equation numbering or reference state, so an identical subtree can
        // lay out differently from one use to the next.
        val dependsOnLayoutState =
            node is LatexNode.Ref ||
                node is LatexNode.EqRef ||
                node is LatexNode.Subequations ||
                (node is LatexNode.Environment && EquationNumbering.isNumberedEnvName(node.name)) ||
                (node is LatexNode.Aligned && node.envName?.let(EquationNumbering::isNumberedEnvName) == true) ||
                (node is LatexNode.Multline && node.envName?.let(EquationNumbering::isNumberedEnvName) == true) ||
                (node is LatexNode.Eqnarray && node.envName?.let(EquationNumbering::isNumberedEnvName) == true)

        var cacheable = !dependsOnLayoutState
        // The loop does not stop at the first failing child, so every child's result gets memoized
        // in the same walk.
        for (child in node.children()) {
            if (!isCacheable(child)) {
                cacheable = false
            }
        }
        cacheability[identity] = cacheable
        return cacheable
    }

    fun clear() {
        nodeCache.clear()
        cacheability.clear()
        hits = 0
        misses = 0
        bypasses = 0
    }

    val size: Int get() = nodeCache.size

    companion object {
        const val DEFAULT_MAX_SIZE = 2048
    }
}
