/*
 * Three independent composables: a tile coloured and lettered from a server name, a masked
 * single-line key input, and a full-width primary button. None holds state of its own; the caller
 * owns the text, error and busy flags and passes them in on each recomposition.
 */
package com.zenmerex.app.ui.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.sp
import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.AppTextField
import com.zenmerex.app.ui.common.ButtonKind
import com.zenmerex.app.ui.common.Hue
import com.zenmerex.app.ui.common.PillButton
import com.zenmerex.app.ui.theme.inkOn

/** A server's generated tile: its first letter on a colour picked by the name. */
@Composable
fun ServerTile(name: String, size: Dp) {
    // Accent and Grey are left out, so tiles only ever take the remaining hues.
    val hues = Hue.entries.filter { it != Hue.Accent && it != Hue.Grey }
    // floorMod keeps the index in range for a negative hashCode: with 6 hues a hash of -7 gives 5,
    // not -1. The same name always maps to the same hue.
    val fill = hues[Math.floorMod(name.hashCode(), hues.size)].color()
    // Corner radius scales with the tile, so a 40 dp tile gets 11.2 dp corners.
    Box(Modifier.size(size).clip(RoundedCornerShape(size * 0.28f)).background(fill), contentAlignment = Alignment.Center) {
        // The letter is 42% of the tile, about 16.8 sp at 40 dp. A blank name shows «?», and the
        // ink colour is picked against the fill.
        AppText(name.trim().take(1).uppercase().ifEmpty { "?" }, color = inkOn(fill), fontWeight = FontWeight.SemiBold,
            fontSize = (size.value * 0.42f).sp)
    }
}

/** A field for an API key: hidden as typed, [error] under it in red. */
@Composable
fun ApiKeyField(label: String, value: String, error: String?, placeholder: String, onChange: (String) -> Unit) {
    // With no error, supportingText is null, so nothing is shown under the field. The password
    // keyboard with autocorrect off keeps the key from being altered as typed.
    AppTextField(
        value, onChange, Modifier.fillMaxWidth(), singleLine = true, isError = error != null,
        label = { AppText(label) },
        placeholder = { AppText(placeholder) },
        supportingText = error?.let { { AppText(it) } },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password, autoCorrectEnabled = false),
        visualTransformation = PasswordVisualTransformation(),
    )
}

/** «Подключить», showing progress while [busy]. */
@Composable
fun ConnectButton(busy: Boolean, enabled: Boolean, onClick: () -> Unit) {
    // Busy also disables the button, so another tap can't start a second connect while one runs.
    PillButton(if (busy) "Подключаю…" else "Подключить", onClick, Modifier.fillMaxWidth(), ButtonKind.Primary,
        enabled = enabled && !busy)
}
