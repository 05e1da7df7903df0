/*
 * Builds the map key under which a computed layout is cached, from a LatexNode plus the
 * RenderContext fields that change layout. The constructor reads those fields once and computes
 * the hash immediately. equals and hashCode then work only on these copies and must treat each
 * field the same way.
 */
package com.hrm.latex.renderer.layout

import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.model.RenderContext

/**
 * 排版缓存 Key
 *
 * 用 LatexNode 的引用标识 + [RenderContext] 中影响 layout 结果的字段作为 key。
 *
 * **LatexNode identity 关键设计**：LatexNode 是树节点，按值计算 hashCode 需要遍历整个子树，
 * 因此这里用 [layoutIdentityHashCode] 按实例标识计算。两个结构相等但实例不同的 LatexNode
 * 会当作不同 key，最坏情况是缓存命中率下降，但不影响正确性：equals 也用引用相等保持一致。
 */
internal class CacheKey(private val node: LatexNode, context: RenderContext) {
    /**
     * Any RenderContext field that affects layout needs a copy here, a term in the hash and a
     * check in equals. Otherwise two contexts differing only in that field would share one cached
     * layout.
     */
    private val fontSize = context.fontSize
    private val baseFontSize = context.baseFontSize
    private val color = context.color
    private val errorColor = context.errorColor
    private val mathStyle = context.mathStyle
    private val isCramped = context.isCramped
    private val fontWeight = context.fontWeight
    private val fontStyle = context.fontStyle
    private val fontFamily = context.fontFamily
    private val fontVariant = context.fontVariant
    private val fontFamilies = context.fontFamilies
    private val isVariantFontFamily = context.isVariantFontFamily
    private val layoutHints = context.layoutHints
    private val mathFontProvider = context.mathFontProvider
    private val textDirection = context.textDirection

    // node、fontFamily、fontFamilies、mathFontProvider 按实例标识参与哈希，与 equals 中的引用相等保持一致。
    private val hash: Int = run {
        // Standard 31-multiplier fold. Field order changes the result, and Int overflow just
        // wraps. For example, a start of 7 and a fontSize hash of 3 give 7*31+3 = 220.
        var h = layoutIdentityHashCode(node)
        h = h * 31 + fontSize.hashCode()
        h = h * 31 + baseFontSize.hashCode()
        h = h * 31 + color.hashCode()
        h = h * 31 + errorColor.hashCode()
        h = h * 31 + mathStyle.hashCode()
        h = h * 31 + isCramped.hashCode()
        // A null weight or style adds 0, consistent with equals treating two nulls as equal.
        h = h * 31 + (fontWeight?.hashCode() ?: 0)
        h = h * 31 + (fontStyle?.hashCode() ?: 0)
        h = h * 31 + identityHash(fontFamily)
        h = h * 31 + fontVariant.hashCode()
        h = h * 31 + identityHash(fontFamilies)
        h = h * 31 + isVariantFontFamily.hashCode()
        h = h * 31 + layoutHints.hashCode()
        h = h * 31 + identityHash(mathFontProvider)
        h = h * 31 + textDirection.hashCode()
        h
    }

    override fun hashCode(): Int = hash

    override fun equals(other: Any?): Boolean {
        if (other !is CacheKey) return false
        // The node reference is checked first, so keys for different nodes are rejected before any
        // context field is compared.
        if (node !== other.node) return false
        return fontSize == other.fontSize &&
            baseFontSize == other.baseFontSize &&
            color == other.color &&
            errorColor == other.errorColor &&
            mathStyle == other.mathStyle &&
            isCramped == other.isCramped &&
            fontWeight == other.fontWeight &&
            fontStyle == other.fontStyle &&
            fontFamily === other.fontFamily &&
            fontVariant == other.fontVariant &&
            fontFamilies === other.fontFamilies &&
            isVariantFontFamily == other.isVariantFontFamily &&
            layoutHints == other.layoutHints &&
            mathFontProvider === other.mathFontProvider &&
            textDirection == other.textDirection
    }
}
