package com.zenmerex.app.ui.people

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppText

/** Pairs of tones a person's colour is picked from: the lighter shade for dark pages, the deeper one for light pages. */
private val Tones = listOf(
    PersonTone(Color(0xFF7FB8F5), Color(0xFF2F7BD0)),
    PersonTone(Color(0xFF83D69A), Color(0xFF2E9A4D)),
    PersonTone(Color(0xFFF5B870), Color(0xFFD07A1C)),
    PersonTone(Color(0xFFC39BEF), Color(0xFF7E4BC0)),
    PersonTone(Color(0xFFF29A9A), Color(0xFFC9403F)),
    PersonTone(Color(0xFF79D0DA), Color(0xFF23899A)),
    PersonTone(Color(0xFFF3A0CF), Color(0xFFC0458D)),
)

/** A person's colour, the same for the same [key] (an id, or a name when there is no id). */
fun personTone(key: String): PersonTone = Tones[Math.floorMod(key.hashCode(), Tones.size)]

/** Up to two capital letters from the first two words of [name]; "?" for a blank name. */
internal fun initialsOf(name: String): String =
    name.trim().split(Regex("\\s+")).filter { it.isNotEmpty() }.take(2)
        .joinToString("") { it.codePointAt(0).let { cp -> String(Character.toChars(cp)) }.uppercase() }
        .ifEmpty { "?" }

/**
 * A round avatar: [picture] when given, else the photo that [LocalPersonAvatars] holds for [id],
 * else the initials of [name] on the person's colour. [seed] and [photoPath] are twins of [id].
 */
@Composable
fun PersonAvatar(
    name: String,
    id: String = "",
    size: Dp = 40.dp,
    picture: ImageBitmap? = null,
    seed: String = id,
    photoPath: String = seed,
) {
    val url = LocalPersonAvatars.current[photoPath]
    val side = with(LocalDensity.current) { size.roundToPx() }
    val photo = picture ?: rememberRemoteImage(url, side)
    Box(Modifier.size(size).clip(CircleShape), contentAlignment = Alignment.Center) {
        if (photo != null) {
            Image(photo, name, Modifier.size(size), contentScale = ContentScale.Crop)
        } else {
            val tone = personTone(photoPath.ifEmpty { name })
            // The deeper shade keeps the white initials readable on light and dark pages.
            Box(Modifier.size(size).background(tone.dark))
            AppText(
                initialsOf(name),
                color = Color.White,
                fontWeight = FontWeight.SemiBold,
                fontSize = (size.value * 0.38f).sp,
                maxLines = 1,
            )
        }
    }
}
