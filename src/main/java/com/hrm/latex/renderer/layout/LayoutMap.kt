/*
 * Keeps a flat list of node rectangles, relative to the formula root, and answers lookups by
 * point, source offset or source range. Entries are appended in order, and each lookup scans the
 * whole list. Point and offset lookups keep the smallest area or shortest range, so a nested node
 * wins over the nodes that enclose it. appendTranslated stacks another map's entries by shifting
 * only their Y.
 */
package com.hrm.latex.renderer.layout

import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.parser.model.SourceRange

/**
 * 布局映射表 — 预计算每个 AST 节点的屏幕位置与尺寸。
 *
 * 所有坐标均为相对于公式根节点 (0, 0) 的相对坐标，
 * 绘制时需加上 topLeft 偏移。
 */
class LayoutMap {
    private val entries = mutableListOf<NodeLayoutEntry>()

    /** 添加一条布局条目 */
    fun add(entry: NodeLayoutEntry) {
        entries.add(entry)
    }

    /** 添加布局条目（便捷方法） */
    fun add(
        node: LatexNode,
        relX: Float,
        relY: Float,
        width: Float,
        height: Float,
        baseline: Float,
    ) {
        entries.add(NodeLayoutEntry(node, relX, relY, width, height, baseline))
    }

    /** 将另一个布局表的条目平移后追加到当前布局表。 */
    internal fun appendTranslated(source: LayoutMap, offsetY: Float) {
        // Only relY is shifted. For example, an entry at relY 4 with offsetY 20 ends up at 24, and
        // relX is unchanged.
        source.entries.forEach { entry ->
            add(
                node = entry.node,
                relX = entry.relX,
                relY = entry.relY + offsetY,
                width = entry.width,
                height = entry.height,
                baseline = entry.baseline,
            )
        }
    }

    /** 获取所有条目（只读） */
    fun entries(): List<NodeLayoutEntry> = entries.toList()

    /** 获取条目数量 */
    val size: Int get() = entries.size

    /**
     * 命中测试 — 给定相对坐标 (px, py)，返回命中的最小节点条目。
     *
     * @param px 相对于公式 topLeft 的 X 坐标
     * @param py 相对于公式 topLeft 的 Y 坐标
     * @return 包含该坐标的所有条目中面积最小的（最精确），或 null
     */
    fun hitTest(px: Float, py: Float): NodeLayoutEntry? {
        var best: NodeLayoutEntry? = null
        var bestArea = Float.MAX_VALUE
        for (entry in entries) {
            // Both edges are inclusive, so a point on a shared border matches both neighbours.
            if (px >= entry.relX && px <= entry.relX + entry.width &&
                py >= entry.relY && py <= entry.relY + entry.height
            ) {
                val area = entry.width * entry.height
                // The comparison is strict, so on equal areas the earlier entry is kept. A
                // zero-width entry has area 0 and wins whenever it contains the point.
                if (area < bestArea) {
                    bestArea = area
                    best = entry
                }
            }
        }
        return best
    }

    /**
     * 按源码偏移查找节点条目 — 返回覆盖该偏移量的最精确（最小）节点。
     */
    fun entryAt(sourceOffset: Int): NodeLayoutEntry? {
        var best: NodeLayoutEntry? = null
        var bestLen = Int.MAX_VALUE
        for (entry in entries) {
            // Entries whose node has no source range never match.
            val range = entry.node.sourceRange ?: continue
            // On equal range lengths, the entry added first is kept.
            if (sourceOffset in range && range.length < bestLen) {
                bestLen = range.length
                best = entry
            }
        }
        return best
    }

    /**
     * 获取与给定源码范围重叠的所有节点条目。
     */
    fun entriesInRange(range: SourceRange): List<NodeLayoutEntry> = entries.filter { entry ->
        val nodeRange = entry.node.sourceRange ?: return@filter false
        // Ranges that only touch are excluded. For example, a node range ending at 5 and a query
        // starting at 5 give 5 > 5, which is false.
        nodeRange.start < range.end && nodeRange.end > range.start
    }

    /** 清空布局表 */
    fun clear() {
        entries.clear()
    }
}
