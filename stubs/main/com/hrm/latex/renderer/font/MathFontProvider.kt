// Stand-in for the LaTeX renderer's math font metrics (not served here): the rule thickness and
// axis height of TeX's default parameters, in proportion to the font size.
package com.hrm.latex.renderer.font

import com.hrm.latex.renderer.model.LatexFontFamilies

class MathFontProvider(val families: LatexFontFamilies) {
    fun fractionRuleThickness(fontSizePx: Float): Float = 0.04f * fontSizePx

    /** Height of the math axis (fraction bars, centred operators) above the baseline. */
    fun axisHeight(fontSizePx: Float): Float = 0.25f * fontSizePx
}

object MathFontProviderFactory {
    fun create(families: LatexFontFamilies): MathFontProvider = MathFontProvider(families)
}
