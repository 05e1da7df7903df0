/*
 * Shows one achievement in a bottom sheet and builds a shareable picture of it. whereText turns
 * the earned record's reference into a short "where" label for the sheet. AchievementCardSheet
 * picks its layout from the view's flags: got, hidden, earned, fresh, and whether it belongs to
 * someone else. It marks a fresh own achievement as seen and offers share, open-game or
 * go-to-place actions, which leave through AchievementNav's flows. Sharing draws drawShare
 * straight onto an ImageBitmap, encodes it off the main path and emits a lazily spooled JPEG
 * attachment.
 */
package com.zenmerex.app.ui.achievements

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Share
import androidx.compose.material.icons.outlined.SportsEsports
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.drawscope.CanvasDrawScope
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.inset
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.graphics.vector.VectorPainter
import androidx.compose.ui.graphics.vector.rememberVectorPainter
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.zenmerex.app.core.achievements.AchievementPlace
import com.zenmerex.app.core.achievements.AchievementRarity
import com.zenmerex.app.core.achievements.AchievementView
import com.zenmerex.app.core.achievements.AchievementViews
import com.zenmerex.app.core.assistants.Assistants
import com.zenmerex.app.core.model.FileNames
import com.zenmerex.app.core.sync.HappierClient
import com.zenmerex.app.ui.chat.AttachmentDraft
import com.zenmerex.app.ui.chat.AttachmentSource
import com.zenmerex.app.ui.chat.spoolFile
import com.zenmerex.app.ui.common.AdaptiveSheet
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.LimitBar
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.common.quietStyle
import com.zenmerex.app.ui.theme.LocalAppTokens

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** Где получено: в партии (по earned.ref) или с каким ассистентом.
 *  Если партии или имени уже нет, показываем просто "в партии". */
fun whereText(client: HappierClient, v: AchievementView): String? {
    // Returns null for an achievement not yet earned, so the sheet then shows the date line
    // without a place.
    val e = v.earned ?: return null
    val ref = e.ref.orEmpty()
    // A "game:" reference wins over the assistant field. For "game:42", game "42" is looked up; a
    // found game with a named assistant X gives "в партии с X", and a missing game or name falls
    // back to plain "в партии".
    if (ref.startsWith("game:")) {
        val g = client.games.game(ref.removePrefix("game:"))
        val name = g?.assistant?.name
        return if (name != null) "в партии с $name" else "в партии"
    }
    // Otherwise the assistant id is matched against each listed assistant's avatar key from its
    // session. No id or no match gives null rather than a partial label.
    val id = e.assistant ?: return null
    val agent = Assistants.list(client.sessions.value.values, client.accountSettings.value)
        .firstOrNull { Assistants.avatarKey(it.session) == id }?.name ?: return null
    // Only the "talks" fact reads as a conversation; every other fact uses the bare "с" form.
    return if (v.a.fact == "talks") "в разговоре с $agent" else "с $agent"
}

/** Полный взгляд на достижение: бейдж крупно, подсказка, дата; и, если получено, кнопка «поделиться».
 *  [others] показывает чужое: без кнопок. */
@Composable
fun AchievementCardSheet(
    client: HappierClient?,
    v: AchievementView,
    others: Boolean = false,
    onDismiss: () -> Unit,
) {
    // Bound to the sheet's composition, so a share still running is cancelled if the sheet leaves
    // composition.
    val scope = rememberCoroutineScope()
    // Открыли своё свежее достижение: снимаем отметку «новое». Чужое не трогаем.
    // Ошибки глотаем: свежее доживёт до следующего раза.
    LaunchedEffect(v.a.id) {
        // Marks as seen only when it is the viewer's own achievement and it is still fresh. Keying
        // on the id re-runs this only when a different achievement is shown.
        if (others || !v.fresh) return@LaunchedEffect
        runCatching { client?.achievements?.seen(v.a.id) }
    }
    // Текущее время запоминаем один раз на лист.
    val now = remember { System.currentTimeMillis() }
    // Готовит и отдаёт картинку для шаринга.
    val share = rememberSharePicture()
    // Guards against a second tap while a picture is being prepared and switches the button label
    // meanwhile.
    var sharing by remember { mutableStateOf(false) }
    AdaptiveSheet(onDismiss = onDismiss) {
        Column(
            Modifier.fillMaxWidth().padding(horizontal = 24.dp).padding(bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Бейдж на свечении; свечение только у полученных.
            Box(Modifier.size(200.dp, 170.dp), contentAlignment = Alignment.Center) {
                // The glow canvas is a 200dp square inside the 200×170 box, with a radius of half
                // its smaller side, 100dp.
                if (v.got) Canvas(Modifier.size(200.dp)) {
                    drawCircle(
                        Brush.radialGradient(listOf(Color(v.a.section.top).copy(alpha = 0.32f), Color.Transparent)),
                        radius = size.minDimension / 2f,
                    )
                }
                // lookOf(v) chooses how the badge looks for this view's state.
                AchievementBadge(v.a, lookOf(v), size = 132.dp)
            }
            // A hidden achievement shows neither its title nor, below, its hint.
            AppText(
                if (v.hidden) "Секретное достижение" else v.a.title,
                style = MaterialTheme.typography.headlineSmall.copy(fontSize = 25.sp, lineHeight = 30.sp),
                fontWeight = FontWeight.Bold, textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Row(horizontalArrangement = Arrangement.spacedBy(6.dp), verticalAlignment = Alignment.Top) {
                RarityChip(v.a.rarity)
                Chip(
                    v.a.section.title,
                    MaterialTheme.colorScheme.onSurfaceVariant,
                    MaterialTheme.colorScheme.surfaceVariant,
                )
            }
            Spacer(Modifier.height(10.dp))
            AppText(
                if (v.hidden) "Откроется само, когда случится. Подсказок не будет 🙂" else v.a.how,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
            )
            // Local copy lets the compiler smart-cast the earned record inside the branch.
            val earned = v.earned
            if (earned != null) {
                Spacer(Modifier.height(4.dp))
                // Дата и, если известно, где получено: в партии или с кем.
                AppText(
                    listOfNotNull(
                        "Получено ${AchievementViews.day(earned.at, now)}, ${AchievementViews.time(earned.at)}",
                        client?.let { whereText(it, v) },
                    ).joinToString(" · "),
                    style = quietStyle(), color = MaterialTheme.colorScheme.onSurfaceVariant, textAlign = TextAlign.Center,
                )
                // Other people's achievements get the date line only, without buttons.
                if (!others) {
                    Spacer(Modifier.height(18.dp))
                    // On success the sheet closes. If share throws, runCatching catches it, the
                    // flag resets and the sheet stays open so the user can retry.
                    PillButton(
                        if (sharing) "Готовлю…" else "Поделиться",
                        icon = Icons.Outlined.Share, modifier = Modifier.fillMaxWidth(),
                        onClick = { if (!sharing) { sharing = true; scope.launch { val ok = runCatching { share(v) }.isSuccess; sharing = false; if (ok) onDismiss() } } },
                    )
                    // Достижение из партии ведёт в неё, если партия ещё есть.
                    val gameId = earned.ref?.takeIf { it.startsWith("game:") }?.removePrefix("game:")
                    // The button shows only when the game is still known to the client, matching
                    // whereText's fallback when it is gone.
                    if (gameId != null && client?.games?.game(gameId) != null) {
                        Spacer(Modifier.height(8.dp))
                        PillButton(
                            "Открыть партию", icon = Icons.Outlined.SportsEsports, kind = ButtonKind.Secondary,
                            modifier = Modifier.fillMaxWidth(),
                            onClick = { onDismiss(); AchievementNav.asks.tryEmit(AchievementNav.Ask.Game(gameId)) },
                        )
                    }
                }
            } else if (!v.hidden && !others) {
                // Прогресс для счётных достижений.
                if (v.a.countable) {
                    Spacer(Modifier.height(16.dp))
                    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top) {
                        AppText(
                            v.a.progressText(v.progress), style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.SemiBold, modifier = Modifier.weight(1f),
                        )
                        // Remaining count never goes negative. Goal 10 with progress 12 shows "ещё
                        // 0".
                        AppText(
                            "ещё ${(v.a.goal - v.progress).coerceAtLeast(0)}",
                            style = MaterialTheme.typography.labelLarge, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                    Spacer(Modifier.height(6.dp))
                    // Progress 3 of goal 10 fills the bar to 0.3.
                    LimitBar(
                        fraction = v.progress.toFloat() / v.a.goal,
                        modifier = Modifier.fillMaxWidth(),
                    )
                }
                if (v.a.place != AchievementPlace.None) {
                    Spacer(Modifier.height(18.dp))
                    // Ведёт туда, где достижение получают; лист при этом закрываем.
                    PillButton(v.a.place.action, modifier = Modifier.fillMaxWidth(), kind = ButtonKind.Secondary,
                        onClick = { onDismiss(); AchievementNav.asks.tryEmit(AchievementNav.Ask.To(v.a.place)) })
                }
            }
        }
    }
}

@Composable
private fun RarityChip(rarity: AchievementRarity) {
    // Missing theme tokens count as light theme.
    val dark = LocalAppTokens.current?.dark == true
    when (rarity) {
        AchievementRarity.Rare -> Chip("✦ Редкое", BadgeArt.rareInk(dark), BadgeArt.WARM.copy(alpha = 0.18f))
        AchievementRarity.Secret -> Chip("Секретное", BadgeArt.secretInk(dark), BadgeArt.PEARL_TINT.copy(alpha = 0.18f))
        AchievementRarity.Common -> Chip("Обычное", MaterialTheme.colorScheme.onSurfaceVariant, MaterialTheme.colorScheme.surfaceVariant)
    }
}

/**
 * RoundedCornerShape(50) is 50 percent, which gives a pill. Clip comes before background so the
 * fill follows the shape, and padding comes after it so the fill also covers the padding.
 */
@Composable
private fun Chip(text: String, ink: Color, fill: Color) =
    AppText(
        text, fontWeight = FontWeight.SemiBold, color = ink,
        style = MaterialTheme.typography.labelMedium,
        modifier = Modifier.clip(RoundedCornerShape(50)).background(fill).padding(horizontal = 10.dp, vertical = 3.dp),
    )

// Картинка для шаринга рисуется без вьюшки, прямо на ImageBitmap.

/** Размер картинки для шаринга, 4:5. */
const val SHARE_W = 1080
/**
 * drawShare draws at Density 1, so these are pixel sizes and every sp and dp inside it equals one
 * pixel.
 */
const val SHARE_H = 1350

/** Рисует картинку достижения, кодирует её в JPEG и отдаёт в чат вложением через [AchievementNav.shares]. */
@Composable
private fun rememberSharePicture(): suspend (AchievementView) -> Unit {
    // Measurer and icon painters come from composition, because the share lambda runs later in a
    // coroutine where neither can be created.
    val measurer = rememberTextMeasurer()
    // Пейнтеры иконок готовим заранее: вне композиции их не получить.
    val icons = AchievementIcons.names().associateWith { rememberVectorPainter(AchievementIcons.of(it)!!) }
    // The lambda is remembered against measurer and icons, so callers get the same function across
    // recompositions while those stay equal.
    return remember<suspend (AchievementView) -> Unit>(measurer, icons) {
        { view ->
            val image = ImageBitmap(SHARE_W, SHARE_H)
            // Drawing runs on the calling coroutine's dispatcher and only JPEG encoding moves to
            // Dispatchers.Default. An icon name missing from the map passes a null painter.
            CanvasDrawScope().draw(Density(1f), LayoutDirection.Ltr, androidx.compose.ui.graphics.Canvas(image), Size(SHARE_W.toFloat(), SHARE_H.toFloat())) {
                drawShare(view, measurer, icons[view.a.icon])
            }
            // A null encode result becomes an exception, which the sheet's runCatching turns into
            // a failed share.
            val bytes = withContext(Dispatchers.Default) { encodeSharePicture(image) }
                ?: error("Картинка не получилась")
            // The title is passed through FileNames.safe and trimmed before it becomes part of the
            // attachment file name.
            val name = "Достижение — ${FileNames.safe(view.a.title, " -", instead = ' ').trim()}.jpg"
            // The attachment is only described here. The file is created and the already-encoded
            // bytes are written when the receiver calls the source with its spool. Each call
            // produces a draft with a new random id.
            AchievementNav.shares.emit(AttachmentSource { spool ->
                val (file, shown) = spoolFile(spool, name, "image/jpeg")
                file.writeBytes(bytes)
                AttachmentDraft(UUID.randomUUID().toString(), file, shown, "image/jpeg", file.length())
            })
        }
    }
}

/**
 * Paints a fixed-layout poster for any canvas size in seven layers, back to front. Vertical
 * positions are absolute pixels tuned for SHARE_H 1350, and horizontal centring uses the real
 * width.
 */
fun DrawScope.drawShare(v: AchievementView, measurer: TextMeasurer, icon: VectorPainter?) {
    val w = size.width
    val h = size.height
    val top = Color(v.a.section.top)
    val bottom = Color(v.a.section.bottom)

    // 1) Вертикальный градиент раздела; нижний конец уводим в тёмный, на нём сидит логотип.
    val deepEnd = Color(0xFF1E1446).copy(alpha = 1f)
    // Three stops: section top, section bottom, then that bottom colour blended 45 percent toward
    // the dark end.
    drawRect(Brush.verticalGradient(listOf(top, bottom, lerp(bottom, deepEnd, 0.45f))))

    // 2) Точечная «текстура»: еле заметные полупрозрачные точки по сетке.
    val dot = 3f
    val gap = 54f
    var y = 40f
    // Dots start 40px in and repeat every 54px. On 1080×1350 that is 20 columns (40 to 1066) by 25
    // rows (40 to 1336), 500 dots.
    while (y < h) {
        var x = 40f
        while (x < w) {
            drawCircle(Color.White.copy(alpha = 0.06f), radius = dot, center = Offset(x, y))
            x += gap
        }
        y += gap
    }

    // 3) Радиальный блик под центр, чтобы бейдж сидел на свету.
    drawCircle(
        Brush.radialGradient(listOf(Color.White.copy(alpha = 0.22f), Color.Transparent), center = Offset(w / 2f, 430f), radius = 360f),
        radius = 360f, center = Offset(w / 2f, 430f),
    )

    // 4) Сам бейдж крупно, по центру поверх блика.
    val size = 460f
    // This local size shadows DrawScope.size for the rest of the function. With w 1080 the badge
    // starts at x 310.
    val x0 = w / 2f - size / 2f
    // The badge spans y 200 to 660, so its centre at 430 sits on the radial glow above.
    val y0 = 200f
    // Insetting the right side by w − 460 and the bottom by h − 460 leaves a 460×460 area. The
    // badge is always drawn in the earned, dark look whatever the view's state.
    translate(x0, y0) {
        // Область рисования бейджа сужаем до квадрата 460×460.
        inset(0f, 0f, w - size, h - size) { drawBadge(v.a, BadgeLook.Got, dark = true, painter = icon) }
    }

    // 5) Название, ниже как получить.
    var next = drawTextLine(w, measurer, v.a.title,
        TextStyle(Color.White, fontSize = 76.sp, fontWeight = FontWeight.Bold, lineHeight = 84.sp), y = 720f)
    // Each text block starts below the bottom of the previous one, so wrapped titles push the hint
    // and chip down. The title starts 60px under the badge.
    next = drawTextLine(w, measurer, v.a.how,
        TextStyle(Color.White.copy(alpha = 0.85f), fontSize = 40.sp, lineHeight = 50.sp), y = next + 24f)

    // 6) Чип «редкость · дата» на полупрозрачной белой подложке.
    val line = listOfNotNull(
        if (v.a.rarity == AchievementRarity.Rare) "✦ Редкое" else v.a.rarity.title,
        v.earned?.let { AchievementViews.fullDay(it.at) },
    ).joinToString(" · ")
    // Rare gets the star prefix, other rarities their own title. The date joins with " · " only
    // when an earned record exists.
    val chip = measurer.measure(
        line,
        TextStyle(Color.White, fontSize = 34.sp, fontWeight = FontWeight.SemiBold),
    )
    val padX = 32f
    val padY = 14f
    // The chip is the text size plus 32px on each side and 14px above and below, centred
    // horizontally and placed 48px under the hint.
    val chipW = chip.size.width + padX * 2
    val chipH = chip.size.height + padY * 2
    val chipY = next + 48f
    drawRoundRect(
        Color.White.copy(alpha = 0.18f), topLeft = Offset((w - chipW) / 2f, chipY),
        size = Size(chipW, chipH), cornerRadius = CornerRadius(60f),
    )
    drawText(chip, topLeft = Offset((w - chip.size.width) / 2f, chipY + padY))

    // 7) Логотип внизу по центру, белым.
    drawTextLine(w, measurer, "ZenmeRex", TextStyle(Color.White, fontSize = 40.sp, fontWeight = FontWeight.Bold), y = h - 130f)
}

/** Рисует центрованный текст и отдаёт координату под ним. Ширина ограничена [maxWidth]. */
private fun DrawScope.drawTextLine(w: Float, measurer: TextMeasurer, text: String, style: TextStyle, y: Float, maxWidth: Float = w - 160f): Float {
    // maxWidth defaults to w − 160, 920px on a 1080 canvas, so long text wraps with at least 80px
    // margins. TextAlign.Center centres each line inside the measured block, and the offset below
    // centres the block on the canvas.
    val tl = measurer.measure(text, style.copy(textAlign = TextAlign.Center),
        constraints = Constraints(maxWidth = maxWidth.toInt()))
    drawText(tl, topLeft = Offset((w - tl.size.width) / 2f, y))
    // The returned value is y plus the laid-out height, which is where the next block is placed.
    return y + tl.size.height
}
