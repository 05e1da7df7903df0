/*
 * Shows a chat message body in a full-screen dialog where its text can be selected and copied.
 * SelectTextScreen picks the selection wrapper. When the body carries onAsk, it uses
 * QuoteSelection with a callback that closes the screen first. Otherwise it uses
 * RichSelectionCopy, and both wrap the same Page. Page stacks a header bar over a scrolling,
 * width-capped SelectionContainer. BodyText turns the body into styled text and shares one
 * ExtendedSpans instance between building the text, measuring the layout and drawing.
 */
package com.zenmerex.app.ui.chat

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawing
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.selection.SelectionContainer
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.text.RichCopy
import com.zenmerex.app.platform.DialogSystemBars
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.Dialog
import com.zenmerex.app.ui.common.IconButton
import com.zenmerex.app.ui.files.fullScreenDialogProperties
import com.zenmerex.app.ui.theme.LocalExtraColors
import com.zenmerex.app.ui.theme.MonoStyle
import com.mikepenz.markdown.compose.extendedspans.ExtendedSpans
import com.mikepenz.markdown.compose.extendedspans.drawBehind

/** Полноэкранный просмотр текста сообщения — нативное выделение и копирование. */
@Composable
fun SelectTextScreen(
    body: MessageBody,
    onClose: () -> Unit,
) {
    Dialog(onDismissRequest = onClose, properties = fullScreenDialogProperties()) {
        // The flag is true only for a light background. A white background has luminance 1.0 and
        // gives true, while a near-black one gives false.
        DialogSystemBars(MaterialTheme.colorScheme.background.luminance() > 0.5f)
        // С onAsk выделенный фрагмент можно отправить вопросом: экран закрывается, фрагмент уходит в onAsk.
        val onAsk = body.onAsk
        if (onAsk != null) {
            // The lambda is keyed on both callbacks, so QuoteSelection gets the same instance
            // across recompositions until either one changes. onClose runs before onAsk, so the
            // quote is delivered after the dismissal request.
            val exitAndAsk = remember(onClose, onAsk) {
                { quote: String ->
                    onClose()
                    onAsk(quote)
                }
            }
            // Both branches render an identical Page; only the wrapper that handles the selected
            // text differs.
            QuoteSelection(onQuote = exitAndAsk) {
                Page(body, onClose)
            }
        } else {
            RichSelectionCopy {
                Page(body, onClose)
            }
        }
    }
}

@Composable
private fun Page(
    body: MessageBody,
    onClose: () -> Unit,
) {
    // Сплошная поверхность на весь экран.
    Surface(Modifier.fillMaxSize(), color = MaterialTheme.colorScheme.background) {
    // The header row takes its natural height, and the body column below gets the remaining height
    // through weight.
    Column(Modifier.fillMaxSize()) {
        Row(
            modifier =
                Modifier
                    .fillMaxWidth()
                    .background(MaterialTheme.colorScheme.surface)
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Top + WindowInsetsSides.Horizontal))
                    .padding(4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            IconButton(onClick = onClose) {
                Icon(Icons.Default.Close, contentDescription = "Закрыть")
            }
            AppText(
                "Текст сообщения",
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
                style = MaterialTheme.typography.titleMedium,
            )
        }
        // The insets padding comes before verticalScroll, so it stays fixed outside the scrolling
        // area. The 20/16 dp padding comes after it and scrolls with the text.
        Column(
            modifier =
                Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .windowInsetsPadding(WindowInsets.safeDrawing.only(WindowInsetsSides.Bottom + WindowInsetsSides.Horizontal))
                    .verticalScroll(rememberScrollState())
                    .padding(horizontal = 20.dp, vertical = 16.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // On wide screens the text is capped at 760 dp and centered by the column's horizontal
            // alignment; narrower screens use the full width minus padding.
            SelectionContainer(Modifier.widthIn(max = 760.dp)) {
                BodyText(body)
            }
        }
    }
    }
}

@Composable
private fun BodyText(body: MessageBody) {
    // Фон inline-кода рисуется тем же painter'ом, что и в markdown чата.
    val extraColors = LocalExtraColors.current
    val scheme = MaterialTheme.colorScheme
    val textStyle = MaterialTheme.typography.bodyLarge
    // The painter is created once per composition of BodyText, with no keys. The same instance
    // builds the extended text, receives layout results and draws behind the text, so these three
    // must stay in sync.
    val spans = remember { ExtendedSpans(inlineCodePainter()) }
    val styled =
        remember(body, extraColors, scheme) {
            val codeStyle =
                MonoStyle.toSpanStyle().copy(
                    color = extraColors.codeText,
                    background = extraColors.codeBackground,
                )
            // Размеры заголовков по уровням 1..6.
            val headingSizes = listOf(23, 20, 18, 16, 16, 16)
            // The heading builder indexes headingSizes by level minus one, so it expects levels 1
            // to 6. Level 1 gives 23 sp bold, level 4 gives 16 sp bold and level 5 gives 16 sp
            // semibold. codeStyle is passed in two argument positions.
            val look =
                RichCopy.Look(
                    SpanStyle(fontWeight = FontWeight.Bold),
                    SpanStyle(fontStyle = FontStyle.Italic),
                    SpanStyle(textDecoration = TextDecoration.LineThrough),
                    codeStyle,
                    SpanStyle(
                        color = extraColors.link,
                        fontWeight = FontWeight.SemiBold,
                        textDecoration = TextDecoration.Underline,
                    ),
                    { level: Int ->
                        SpanStyle(
                            fontSize = headingSizes[level - 1].sp,
                            fontWeight = if (level <= 4) FontWeight.Bold else FontWeight.SemiBold,
                        )
                    },
                    codeStyle,
                    SpanStyle(color = scheme.onSurfaceVariant),
                    SpanStyle(fontWeight = FontWeight.Bold),
                    " · ",
                )
            // Non-markdown bodies become an unstyled AnnotatedString but still go through extend.
            // onTextLayout later hands each layout result to the same spans, which drawBehind uses
            // to paint code backgrounds under the laid-out text.
            spans.extend(
                if (body.markdown) RichCopy.toStyled(body.text, look) else AnnotatedString(body.text),
            )
        }
    // Выделение обеспечивает внешний SelectionContainer.
    AppText(
        text = styled,
        modifier =
            Modifier
                .fillMaxWidth()
                .drawBehind(spans),
        color = scheme.onSurface,
        onTextLayout = remember<(TextLayoutResult) -> Unit> { { spans.onTextLayout(it) } },
        style = textStyle,
    )
}
