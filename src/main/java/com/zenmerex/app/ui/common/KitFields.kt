/*
 * Wraps the Material and foundation text fields, an icon and an alert dialog in the kit's look,
 * and adds a delayed boolean flag. AppTextField gives every container state the same fill from
 * fieldColor() and makes every indicator transparent, so it shows no underline. The two
 * AppBasicTextField overloads both pass through takeOrContent, so text with no colour set takes
 * the local content colour. PlainField builds on the String overload and draws its placeholder
 * inside the decoration box. OptionSheet lists options as ChoiceRow entries inside an AlertDialog,
 * and rememberArmed returns a flag that turns true after a delay.
 */
package com.zenmerex.app.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.takeOrElse
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.delay

/**
 * The kit's text field: filled, no underline, in the field colour. Twins: [onChange] of
 * [onValueChange]; [leading]/[trailing] of [leadingIcon]/[trailingIcon]; [style] of [textStyle].
 */
@Composable
fun AppTextField(
    value: String,
    onValueChange: (String) -> Unit = {},
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    enabled: Boolean = true,
    isError: Boolean = false,
    minLines: Int = 1,
    maxLines: Int = if (singleLine) 1 else Int.MAX_VALUE,
    label: (@Composable () -> Unit)? = null,
    placeholder: (@Composable () -> Unit)? = null,
    supportingText: (@Composable () -> Unit)? = null,
    leadingIcon: (@Composable () -> Unit)? = null,
    trailingIcon: (@Composable () -> Unit)? = null,
    leading: (@Composable () -> Unit)? = leadingIcon,
    trailing: (@Composable () -> Unit)? = trailingIcon,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    textStyle: TextStyle = LocalTextStyle.current,
    style: TextStyle = textStyle,
    onChange: (String) -> Unit = onValueChange,
) {
    // fieldColor reads the kit token's field colour and falls back to surfaceContainerHighest; the
    // one value fills the focused, unfocused, disabled and error states alike, so focus or an
    // error never changes the background.
    val fill = fieldColor()
    // Only the twins onChange, style, leading and trailing reach TextField; their defaults copy
    // onValueChange, textStyle, leadingIcon and trailingIcon, so when a caller sets both of a pair
    // the twin wins. For example, with onValueChange = a and onChange = b, only b hears edits.
    // maxLines defaults to 1 when singleLine is true and Int.MAX_VALUE otherwise.
    TextField(
        value, onChange, modifier, enabled, textStyle = style, label = label, placeholder = placeholder,
        leadingIcon = leading, trailingIcon = trailing, supportingText = supportingText, isError = isError,
        visualTransformation = visualTransformation, keyboardOptions = keyboardOptions, keyboardActions = keyboardActions,
        singleLine = singleLine, maxLines = maxLines, minLines = minLines, shape = fieldShape,
        colors = TextFieldDefaults.colors(
            focusedContainerColor = fill, unfocusedContainerColor = fill, disabledContainerColor = fill, errorContainerColor = fill,
            focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent, errorIndicatorColor = Color.Transparent,
        ),
    )
}

/** A bare text field in the content colour, with the accent cursor unless told. */
@Composable
fun AppBasicTextField(
    value: TextFieldValue,
    onValueChange: (TextFieldValue) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    singleLine: Boolean = false,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    cursorBrush: Brush = SolidColor(MaterialTheme.colorScheme.primary),
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { it() },
) = BasicTextField(
    value, onValueChange, modifier, textStyle = textStyle.merge(color = textStyle.color.takeOrContent()),
    keyboardOptions = keyboardOptions, keyboardActions = keyboardActions, singleLine = singleLine,
    minLines = minLines, visualTransformation = visualTransformation, onTextLayout = onTextLayout,
    cursorBrush = cursorBrush, decorationBox = decorationBox,
)

/** [AppBasicTextField] for plain text. */
@Composable
fun AppBasicTextField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    singleLine: Boolean = false,
    minLines: Int = 1,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    keyboardActions: KeyboardActions = KeyboardActions.Default,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    onTextLayout: (TextLayoutResult) -> Unit = {},
    cursorBrush: Brush = SolidColor(MaterialTheme.colorScheme.primary),
    decorationBox: @Composable (innerTextField: @Composable () -> Unit) -> Unit = { it() },
) = BasicTextField(
    value, onValueChange, modifier, textStyle = textStyle.merge(color = textStyle.color.takeOrContent()),
    keyboardOptions = keyboardOptions, keyboardActions = keyboardActions, singleLine = singleLine,
    minLines = minLines, visualTransformation = visualTransformation, onTextLayout = onTextLayout,
    cursorBrush = cursorBrush, decorationBox = decorationBox,
)

/**
 * takeOrElse keeps a specified colour and replaces only Color.Unspecified, so a style with a
 * colour keeps it while one without takes LocalContentColor; the function must be composable
 * because it reads a CompositionLocal.
 */
@Composable
private fun Color.takeOrContent(): Color = takeOrElse { LocalContentColor.current }

/** A borderless field with a [placeholder] shown while it is empty. */
@Composable
fun PlainField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
    textStyle: TextStyle = LocalTextStyle.current,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // The same textStyle goes to the field and to the placeholder, so the hint text matches the
    // typed text in font and size.
    AppBasicTextField(value, onValueChange, modifier, textStyle, keyboardOptions = keyboardOptions) { inner ->
        if (value.isEmpty()) AppText(placeholder, style = textStyle, color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f))
        // inner() runs whether or not the value is empty; a decoration box must call it, or no
        // editable text appears at all.
        inner()
    }
}

/**
 * A sheet of [options] to pick one from, [selected] checked; picking closes it.
 */
@Composable
fun <T> OptionSheet(title: String, options: List<Option<T>>, selected: T, onDismiss: () -> Unit, onPick: (T) -> Unit) {
    // The only button closes the dialog, and a pick closes it too, so the sheet never holds a
    // pending choice; the caller's state alone records the selection.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onDismiss) { AppText("Закрыть") } },
        title = { AppText(title) },
        text = {
            androidx.compose.foundation.layout.Column {
                // Each row is checked when o.value equals selected, so duplicate values all show
                // checked; for example, with values 1, 2, 3 and selected = 2, only the middle row
                // is checked. A click calls onDismiss before onPick.
                options.forEach { o ->
                    ChoiceRow(o.title, o.subtitle, o.value == selected, onClick = { onDismiss(); onPick(o.value) })
                }
            }
        },
    )
}

/** An icon of the kit at a [size]. */
@Composable
fun AppIcon(icon: ImageVector, contentDescription: String? = null, tint: Color = LocalContentColor.current, size: Dp = 24.dp) =
    Icon(icon, contentDescription, Modifier.size(size), tint)

/** False for the first [ms] after [key] changes, then true: buttons that must not take a stray tap. */
@Composable
fun rememberArmed(key: Any?, ms: Long): Boolean {
    // remember(key) creates a fresh false state as soon as key changes, so the flag drops in that
    // same composition rather than waiting for the effect to run.
    var armed by remember(key) { mutableStateOf(false) }
    // A new key cancels the running wait and starts another. With ms = 300, a key change at t = 0
    // arms the flag at about t = 300; a second change at t = 200 restarts the wait, so the flag
    // arms at about t = 500. Leaving composition cancels the wait, and the flag stays false.
    LaunchedEffect(key) { delay(ms); armed = true }
    // Reading the delegated state here subscribes the caller, which recomposes when the flag flips
    // to true.
    return armed
}
