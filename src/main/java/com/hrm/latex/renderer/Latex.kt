/*
 * Turns a LaTeX string into a Compose canvas. Latex resolves fonts and theme colors into a render
 * context. It parses the string on Dispatchers.Default with an incremental parser that it keeps
 * across recompositions, then passes the parsed document's children to LatexDocument.
 * LatexAutoWrap reads the available width, forces line breaking to that width and delegates to
 * Latex. LatexDocument measures the nodes only when its inputs change and sizes a Canvas to the
 * measured pixels before drawing into it. When a click callback is present, measuring also fills a
 * LayoutMap, which the pointer handler then reads.
 */
package com.hrm.latex.renderer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.Dp
import com.hrm.latex.base.log.HLog
import com.hrm.latex.parser.IncrementalLatexParser
import com.hrm.latex.parser.model.LatexNode
import com.hrm.latex.parser.visitor.AccessibilityVisitor
import com.hrm.latex.renderer.font.MathFontProviderFactory
import com.hrm.latex.renderer.layout.LatexRenderer
import com.hrm.latex.renderer.layout.LayoutCache
import com.hrm.latex.renderer.layout.LayoutMap
import com.hrm.latex.renderer.model.HighlightRange
import com.hrm.latex.renderer.model.LatexConfig
import com.hrm.latex.renderer.model.LineBreakingConfig
import com.hrm.latex.renderer.model.RenderContext
import com.hrm.latex.renderer.model.resolveFontFamilies
import com.hrm.latex.renderer.model.resolveThemeColors
import com.hrm.latex.renderer.model.toContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

private const val TAG = "Latex"

/**
 * 渲染 LaTeX 数学公式的 Composable
 *
 * 支持有状态使用——在 latex 字符串变化时自动重新解析，解析逻辑缓存在 remember 中。
 *
 * @param latex LaTeX 数学公式字符串
 * @param modifier Compose Modifier
 * @param config 配置
 * @param isDarkTheme 是否深色模式（默认跟随系统）
 */
@Composable
fun Latex(
    latex: String,
    modifier: Modifier = Modifier,
    config: LatexConfig = LatexConfig(),
    isDarkTheme: Boolean = isSystemInDarkTheme()
) {
    val resolvedFontFamilies = resolveFontFamilies(config)
    val themeColors = resolveThemeColors(config, isDarkTheme)

    // The font provider is rebuilt only when the resolved families change. It is also a key of the
    // render context, so a new provider yields a new context and therefore a new measurement.
    val fontFamily = remember(resolvedFontFamilies) {
        MathFontProviderFactory.create(resolvedFontFamilies)
    }
    val renderContext = remember(config, isDarkTheme, resolvedFontFamilies, fontFamily) {
        config.toContext(isDarkTheme, resolvedFontFamilies, fontFamily)
    }

    // 使用 remember 维持有状态增量解析，流式输入时高效追加而非重新解析
    val incrementalParser = remember { IncrementalLatexParser() }
    // Cancelling a LaunchedEffect does not interrupt non-suspending parse work already running.
    // The lock keeps an older run and a newer run from mutating the shared incrementalParser at
    // the same time.
    val parserMutex = remember { Mutex() }
    // The first composition draws an empty document until the first parse completes.
    val parsedDocument = remember { mutableStateOf<LatexNode.Document>(LatexNode.Document(emptyList())) }
    // 追踪上一次解析的 latex 值，相同时跳过解析
    val lastParsedLatex = remember { mutableStateOf("") }

    // 当 latex 变化时触发解析
    LaunchedEffect(latex) {
        // lastParsedLatex is set before parsing, so a string whose parse threw is not parsed again
        // for the same value.
        if (latex == lastParsedLatex.value) return@LaunchedEffect
        lastParsedLatex.value = latex

        parsedDocument.value = withContext(Dispatchers.Default) { parserMutex.withLock {
            try {
                // 如果新的 latex 是当前缓冲区内容的扩展（流式输入追加），则使用增量解析
                val currentInput = incrementalParser.currentInput
                // If the buffer holds "x^2" and latex becomes "x^2+1", only "+1" is appended.
                // Starting from an empty buffer, any non-empty input passes this test and is
                // appended whole. An equal string, a shorter string such as "x^", or an edit in
                // the middle goes to the full reparse branch instead.
                if (latex.startsWith(currentInput) && latex.length > currentInput.length) {
                    // 仅解析新追加的部分
                    val delta = latex.substring(currentInput.length)
                    incrementalParser.append(delta)
                } else {
                    // 内容完全不同，进行全量重解析
                    incrementalParser.clear()
                    incrementalParser.append(latex)
                }
                incrementalParser.currentDocument
            } catch (e: Exception) {
                // Any failure replaces the shown document with an empty one, so nothing is drawn
                // rather than the last good result.
                HLog.e(TAG, "增量解析失败", e)
                LatexNode.Document(emptyList())
            }
        } }
    }

    // 无障碍描述
    val doc = parsedDocument.value
    // The description is recomputed only when a new document object arrives. When accessibility is
    // disabled, no semantics are added at all.
    val accessibilityText = if (config.accessibilityEnabled) {
        remember(doc) {
            AccessibilityVisitor.describe(doc)
        }
    } else null

    LatexDocument(
        children = doc.children,
        context = renderContext,
        modifier = modifier,
        highlightRanges = config.highlight.ranges,
        backgroundColor = themeColors.backgroundColor,
        contentDescription = accessibilityText,
        onNodeClick = config.onNodeClick,
        onHyperlinkClick = config.onHyperlinkClick,
        enableLayoutCache = config.enableLayoutCache,
        latex = latex
    )
}

/**
 * 自动换行 LaTex Composable
 *
 * 在 Latex 基础上增加自动换行能力。使用 BoxWithConstraints 测量
 * 可用宽度，并设置 LineBreakingConfig 使渲染器在超出可用宽度时
 * 自动将公式拆分到多行。
 *
 * @param latex LaTeX 源码字符串
 * @param modifier Compose Modifier
 * @param config 渲染配置
 * @param isDarkTheme 是否使用暗色主题
 */
@Composable
fun LatexAutoWrap(
    latex: String,
    modifier: Modifier = Modifier,
    config: LatexConfig = LatexConfig(),
    isDarkTheme: Boolean = isSystemInDarkTheme()
) {
    // maxWidth is in dp, and this density converts it to the pixel threshold that the line breaker
    // compares against.
    val density = androidx.compose.ui.platform.LocalDensity.current
    BoxWithConstraints(modifier = modifier) {
        // 将可用宽度（dp）转换为 px，设定为换行阈值
        val availableWidthPx = with(density) { maxWidth.toPx() }
        // 强制启用自动换行，并设置实际可用宽度
        val wrapConfig = config.copy(
            lineBreakingConfig = LineBreakingConfig(
                enabled = true,
                maxWidthPx = availableWidthPx
            )
        )
        // The caller's modifier is already applied to the surrounding box, so the inner Latex
        // receives a plain Modifier and it is not applied twice.
        Latex(
            latex = latex,
            modifier = Modifier,
            config = wrapConfig,
            isDarkTheme = isDarkTheme
        )
    }
}

/**
 * 通过两阶段管线渲染已解析的 AST 的 Composable：
 * 1. 测量：通过 [LatexRenderer.measure] 计算布局结果
 * 2. 绘制：通过 [LatexRenderer.draw] 绘制到 DrawScope
 *
 * 支持通过 [onNodeClick] 参数实现交互。传入非空回调后，每个可点击的节点
 * 都会记录其布局位置，点击事件会根据坐标返回对应的节点类型和 LaTeX 片段。
 */
@Composable
private fun LatexDocument(
    modifier: Modifier = Modifier,
    children: List<LatexNode>,
    context: RenderContext,
    highlightRanges: List<HighlightRange> = emptyList(),
    backgroundColor: Color = Color.Transparent,
    contentDescription: String? = null,
    onNodeClick: ((Int, Int, String) -> Unit)? = null,
    onHyperlinkClick: ((url: String) -> Unit)? = null,
    enableLayoutCache: Boolean = false,
    latex: String = ""
) {
    val textMeasurer = rememberTextMeasurer()
    val density = LocalDensity.current

    // 当需要交互时创建 LayoutMap（节点点击或超链接）
    val layoutMap = remember(onNodeClick, onHyperlinkClick) {
        // A map is kept only when some callback can read it. Because layoutMap is also a key of
        // measureResult, passing a new callback instance creates a new map and triggers a fresh
        // measurement.
        if (onNodeClick != null || onHyperlinkClick != null) LayoutMap() else null
    }

    // 当启用缓存时创建 LayoutCache
    val layoutCache = remember(enableLayoutCache) {
        if (enableLayoutCache) LayoutCache() else null
    }

    // 测量阶段：计算布局结果和画布尺寸
    val measureResult = remember(children, context, density, textMeasurer, highlightRanges, layoutCache, layoutMap) {
        // 清除上一轮的 LayoutMap 条目
        layoutMap?.clear()
        // Clearing before measuring stops node bounds from an earlier layout from matching clicks
        // on the new one.
        LatexRenderer.measure(children, context, textMeasurer, density, highlightRanges, layoutMap, layoutCache)
    }

    // 根据测量结果设置 Canvas 尺寸
    val widthDp: Dp = with(density) { measureResult.canvasWidth.toDp() }
    // The canvas takes exactly the measured pixel extent, converted to dp with the current
    // density.
    val heightDp: Dp = with(density) { measureResult.canvasHeight.toDp() }

    // Semantics are attached only when a description exists. Size is applied after semantics, on
    // the caller's modifier.
    val baseModifier = if (contentDescription != null) {
        modifier
            .semantics { this.contentDescription = contentDescription }
            .size(width = widthDp, height = heightDp)
    } else {
        modifier.size(width = widthDp, height = heightDp)
    }

    // 添加点击处理修饰符
    val finalModifier = if ((onNodeClick != null || onHyperlinkClick != null) && layoutMap != null) {
        // The handler is rebuilt whenever the measurement or any callback changes. pointerInput
        // restarts its gesture handling when layoutMap, latex or onHyperlinkClick change.
        val nodeClickHandler = remember(measureResult, layoutMap, onNodeClick, onHyperlinkClick, latex) {
            canvasModifierHandler(measureResult, layoutMap, onHyperlinkClick, onNodeClick, latex)
        }
        baseModifier.pointerInput(layoutMap, latex, onHyperlinkClick, block = nodeClickHandler)
    } else {
        baseModifier
    }

    // The draw phase only reads measureResult, so a redraw does not trigger measuring again.
    Canvas(modifier = finalModifier) {
        // 绘制阶段：将布局结果绘制到画布
        with(LatexRenderer) { draw(measureResult, backgroundColor) }
    }
}
