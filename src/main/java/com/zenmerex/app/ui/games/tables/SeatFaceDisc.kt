package com.zenmerex.app.ui.games.tables

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.zenmerex.app.core.assistants.AssistantAvatars
import com.zenmerex.app.ui.assistants.AssistantAvatar
import com.zenmerex.app.ui.assistants.FaceImage
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.people.LocalMyFace
import com.zenmerex.app.ui.people.LocalPersonAvatars
import com.zenmerex.app.ui.people.rememberRemoteImage

/**
 * Диск с лицом за столом.
 * - человек → фото (своё или члена семьи по [id]), а без фото — инициалы на градиенте;
 * - ИИ-ассистент → фигурка [AssistantAvatar] на радиальном градиенте её цвета.
 */
@Composable
fun SeatFaceDisc(
    name: String,
    pack: String?,
    human: Boolean,
    size: Dp,
    radius: Dp? = null,
    me: Boolean = false,
    // Настроение — передаём ИИ-фигурке.
    mood: AssistantAvatars.Mood? = AssistantAvatars.Mood.Neutral,
    // Жест ИИ-фигурки.
    pose: String? = null,
    // Локальный id члена семьи: по нему берём его фото из [LocalPersonAvatars];
    // если он совпадает с id своего лица — берём своё фото.
    id: String? = null,
) {
    val shape = if (radius == null) CircleShape else RoundedCornerShape(radius)
    if (human) {
        // Своё фото — для [me] или если [id] совпадает со своим лицом из [LocalMyFace];
        // иначе по [id] из карты аватаров семьи ([LocalPersonAvatars]).
        val faceCfg = LocalMyFace.current
        // [me] or a matching [id] both pick your own photo. With no [LocalMyFace], the photo is
        // null, so initials are drawn.
        val photo = if (me || (id != null && id == faceCfg?.id)) {
            faceCfg?.photo
        } else if (id != null) {
            val byId = LocalPersonAvatars.current[id]
            byId
        } else null
        val density = LocalDensity.current
        // Asks for the image at the disc's pixel size. For example, 48dp at density 2 is 96px.
        val face = rememberRemoteImage(photo, with(density) { size.roundToPx() })
        if (face != null) {
            // Фото, обрезанное по форме диска.
            Box(
                Modifier.size(size).clip(shape),
                contentAlignment = Alignment.TopStart,
            ) {
                FaceImage(face, name, Modifier.size(size))
            }
        } else {
            // Нет фото — до двух инициалов на градиенте.
            val (top, bottom) = if (me) Color(0xFF8C7BD8) to Color(0xFF635590) else Color(0xFFF07FB0) to Color(0xFFC24C86)
            // Up to two words give one letter each: "anna maria lee" becomes "AM". Runs of spaces
            // leave blank pieces, which are dropped. A blank name falls back to "Я".
            val initial = name.split(' ')
                .filter { it.isNotBlank() }
                .take(2)
                .joinToString("") { it.take(1) }
                .uppercase()
                .ifEmpty { "Я" }
            Box(
                Modifier.size(size).clip(shape)
                    .background(Brush.linearGradient(listOf(top, bottom))),
                contentAlignment = Alignment.Center,
            ) {
                // toSp keeps the pixel size fixed under the user's font scale. A 50dp disc gives
                // 18dp-tall letters.
                AppText(initial, color = Color.White, fontSize = with(density) { (size * 0.36f).toSp() }, fontWeight = FontWeight.Bold)
            }
        }
    } else {
        // ИИ-фигурка на радиальном градиенте её цвета, чуть увеличенная, чтобы заполнить диск.
        val base = Color(AssistantAvatars.color(name, pack))
        // The first colour is the centre of the radial gradient and the second is the rim.
        val frame = Brush.radialGradient(
            listOf(
                lerpColor(base, Color.White, 0.62f),
                lerpColor(base, Color.Black, 0.40f),
            ),
        )
        Box(Modifier.size(size).clip(shape).background(frame), contentAlignment = Alignment.Center) {
            AssistantAvatar(
                name,
                pack,
                size,
                Modifier.graphicsLayer { scaleX = 1.14f; scaleY = 1.14f },
                mood,
                pose,
            )
        }
    }
}
