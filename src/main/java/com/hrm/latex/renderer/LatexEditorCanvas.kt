/*
 * Measures a list of LaTeX nodes with the shared renderer, sizes a Canvas to the result, draws the
 * formula and then an optional overlay on top. Measuring is remembered and re-runs only when its
 * inputs change, and it refills the optional layout map on each run. Each new measurement is
 * reported to the caller as canvas size plus padding, for coordinate mapping.
 */
package com.hrm.latex.renderer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.rememberTextMeasurer
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.renderer.font.MathFontProviderFactory
import com.hrm.latex.renderer.layout.LatexRenderer
import com.hrm.latex.renderer.layout.LayoutCache
import com.hrm.latex.renderer.layout.LayoutMap
import com.hrm.latex.renderer.model.LatexConfig
import com.hrm.latex.renderer.model.resolveFontFamilies
import com.hrm.latex.renderer.model.resolveThemeColors
import com.hrm.latex.renderer.model.toContext

/**
 * 编辑器专用 Canvas，复用框架核心渲染管线。
 *
 * 与 [LatexView] 的区别：
 * 1. 支持 [LayoutMap] — 测量后自动填充，用于编辑功能（光标定位、hit testing）
 * 2. 支持 [onRenderInfoChanged] 回调 — 获取变换信息（坐标映射）
 * 3. 支持 [overlay] 绘制回调 — 在公式内容之上绘制编辑叠加层
 * 4. 不包含手势处理 — 手势由上层 Composable 统一管理
 */
@Composable
fun LatexEditorCanvas(
    children: List<LatexNode>,
    modifier: Modifier = Modifier,
    config: LatexConfig = LatexConfig(),
    isDarkTheme: Boolean = isSystemInDarkTheme(),
    layoutMap: LayoutMap? = null,
    onRenderInfoChanged: ((EditorRenderInfo) -> Unit)? = null,
    overlay: (DrawScope.() -> Unit)? = null
) {
    val fontFamilies = config.resolveFontFamilies()
    val themeColors = config.resolveThemeColors(isDarkTheme)

    // The font provider is rebuilt only when the resolved font families change.
    val fontProvider = remember(fontFamilies) { MathFontProviderFactory.create(fontFamilies) }
    // The context is keyed on every input it is built from, so any config or theme change yields a
    // new context and so a new measurement.
    val context = remember(config, isDarkTheme, fontFamilies, fontProvider) {
        config.toContext(isDarkTheme, fontFamilies, fontProvider)
    }

    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // Keyed on the flag alone, so toggling it discards the cache; when disabled, null is passed to
    // measure.
    val layoutCache = remember(config.enableLayoutCache) {
        if (config.enableLayoutCache) LayoutCache() else null
    }

    // The map is cleared first so it holds only entries from this measurement, not stale ones from
    // an older tree.
    val renderResult = remember(children, context, density, textMeasurer, layoutCache, layoutMap) {
        // 清空旧的 LayoutMap 条目（结构可能已改变）
        layoutMap?.clear()
        LatexRenderer.measure(
            children = children,
            context = context,
            textMeasurer = textMeasurer,
            density = density,
            layoutMap = layoutMap,
            cache = layoutCache
        )
    }

    // 通知渲染信息变化（用于坐标映射）
    LaunchedEffect(renderResult) {
        // Runs once per new render result; a new callback alone does not re-run it until the
        // result changes.
        onRenderInfoChanged?.invoke(
            EditorRenderInfo(
                canvasWidth = renderResult.canvasWidth,
                canvasHeight = renderResult.canvasHeight,
                horizontalPadding = renderResult.horizontalPadding,
                verticalPadding = renderResult.verticalPadding
            )
        )
    }

    // The measured size is in pixels and becomes dp with the current density.
    Canvas(
        modifier = modifier.size(
            width = with(density) { renderResult.canvasWidth.toDp() },
            height = with(density) { renderResult.canvasHeight.toDp() }
        )
    ) {
        // 绘制公式内容
        with(LatexRenderer) {
            draw(renderResult, themeColors.backgroundColor)
        }

        // 绘制编辑叠加层（光标、选择框等）
        overlay?.invoke(this)
    }
}
