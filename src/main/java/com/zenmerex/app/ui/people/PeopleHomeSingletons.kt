package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Check
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier

import com.zenmerex.app.ui.common.AppText
import com.zenmerex.app.ui.common.ClearOfBars
import com.zenmerex.app.ui.common.GlassLayer

/**
 * Holder for the shared, untracked composable lambdas used by PeopleHome's
 * composables. Each one is created once under its own group key.
 */
@Suppress("ktlint", "LocalVariableName", "UNCHECKED_CAST")
internal object PeopleHomeSingletons {

    /**
     * Each key must stay unique in this object, and the cast is unchecked, so the block's parameters must match
     * the declared function type. The block passes body through with no wrapper.
     */
    val passThrough: @Composable (@Composable () -> Unit) -> Unit = composableLambdaInstance(
        key = -1292821461,
        tracked = false,
        block = @Composable { body: @Composable () -> Unit ->
            body()
        },
    ) as @Composable (@Composable () -> Unit) -> Unit

    /**
     * The GlassLayer background fills the whole area. Only body goes through ClearOfBars.
     */
    val glassBackground: @Composable (@Composable () -> Unit) -> Unit = composableLambdaInstance(
        key = -1464468044,
        tracked = false,
        block = @Composable { body: @Composable () -> Unit ->
            GlassLayer(
                color = MaterialTheme.colorScheme.background,
                modifier = Modifier.fillMaxSize(),
            ) { ClearOfBars { body() } }
        },
    ) as @Composable (@Composable () -> Unit) -> Unit

    /**
     * tracked = false fits only because the block captures nothing. One shared instance is reused,
     * so callers receive an identical lambda on every composition.
     */
    val newMessageIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -524743601,
        tracked = false,
        block = @Composable {
            Icon(
                Icons.Outlined.Edit,
                "Новое сообщение",
            )
        },
    ) as @Composable () -> Unit

    val deleteIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -2010496589,
        tracked = false,
        block = @Composable {
            // With a null description, accessibility services skip this icon. The error tint
            // matches the error-coloured "Удалить чат" text at 235.
            Icon(
                Icons.Outlined.DeleteOutline,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
            )
        },
    ) as @Composable () -> Unit

    val pinIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 1467221207,
        tracked = false,
        block = @Composable {
            Icon(
                Icons.Outlined.PushPin,
                contentDescription = null,
            )
        },
    ) as @Composable () -> Unit

    /**
     * The RowScope receiver matches slots typed RowScope.() -> Unit, such as Material3 button
     * content.
     */
    val deleteText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 343573686,
        tracked = false,
        block = @Composable fun RowScope.() {
            AppText("Удалить")
        },
    ) as @Composable RowScope.() -> Unit

    val writeToFriendText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1656397278,
        tracked = false,
        block = @Composable fun RowScope.() {
            AppText("Написать другу")
        },
    ) as @Composable RowScope.() -> Unit

    val userNameLabel: @Composable () -> Unit = composableLambdaInstance(
        key = -856285868,
        tracked = false,
        block = @Composable {
            AppText("Имя пользователя")
        },
    ) as @Composable () -> Unit

    val atPrefix: @Composable () -> Unit = composableLambdaInstance(
        key = 679110802,
        tracked = false,
        block = @Composable {
            AppText(
                text = "@",
                style = MaterialTheme.typography.bodyLarge,
            )
        },
    ) as @Composable () -> Unit

    /**
     * Emits nothing, for a slot that needs a lambda but should show no content.
     */
    val emptyContent: @Composable () -> Unit = composableLambdaInstance(
        key = -1998416028,
        tracked = false,
        block = @Composable {
        }
    ) as @Composable () -> Unit

    val rejectIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -738315831,
        tracked = false,
        block = @Composable {
            // This pairs with the Check icon at 262. The muted tint keeps reject less prominent
            // than accept.
            Icon(
                Icons.Outlined.Close,
                "Отклонить",
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        },
    ) as @Composable () -> Unit

    val acceptText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 786720296,
        tracked = false,
        block = @Composable fun RowScope.() {
            AppText("Принять")
        },
    ) as @Composable RowScope.() -> Unit

    val inviteFriendTitle: @Composable () -> Unit = composableLambdaInstance(
        key = 1628906202,
        tracked = false,
        block = @Composable {
            AppText("Пригласить друга")
        },
    ) as @Composable () -> Unit

    val addFriendTitle: @Composable () -> Unit = composableLambdaInstance(
        key = 598382993,
        tracked = false,
        block = @Composable {
            // canScanQr is read each time the block composes, not when the lambda is created. The
            // icon at 197 and the label at 179 use the same test, so icon and text always agree.
            AppText(
                if (canScanQr) "Добавить по QR-коду" else "Добавить по ссылке"
            )
        },
    ) as @Composable () -> Unit

    val inviteFriendText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -937304519,
        tracked = false,
        block = @Composable fun RowScope.() {
            // This repeats the text at 153, but under a RowScope receiver. A lambda of one type
            // can't fill a slot of the other, so both copies must be edited together. The same
            // holds for 161 and 179.
            AppText("Пригласить друга")
        },
    ) as @Composable RowScope.() -> Unit

    val addFriendText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = 370299852,
        tracked = false,
        block = @Composable fun RowScope.() {
            AppText(
                if (canScanQr) "Добавить по QR-коду" else "Добавить по ссылке"
            )
        },
    ) as @Composable RowScope.() -> Unit

    val writeText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1109171761,
        tracked = false,
        block = @Composable fun RowScope.() {
            AppText("Написать")
        },
    ) as @Composable RowScope.() -> Unit

    val addFriendIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 38370516,
        tracked = false,
        block = @Composable {
            Icon(
                if (canScanQr) Icons.Outlined.QrCodeScanner else Icons.Outlined.PersonAdd,
                null,
            )
        },
    ) as @Composable () -> Unit

    val deleteChatTitle: @Composable () -> Unit = composableLambdaInstance(
        key = -726367729,
        tracked = false,
        block = @Composable {
            AppText("Удалить чат?")
        },
    ) as @Composable () -> Unit

    val qrCodeIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -1987314979,
        tracked = false,
        block = @Composable {
            Icon(
                imageVector = Icons.Outlined.QrCode2,
                contentDescription = null,
            )
        },
    ) as @Composable () -> Unit

    val cancelText: @Composable RowScope.() -> Unit = composableLambdaInstance(
        key = -1706835212,
        tracked = false,
        block = @Composable fun RowScope.() {
            AppText("Отмена")
        },
    ) as @Composable RowScope.() -> Unit

    val deleteChatText: @Composable () -> Unit = composableLambdaInstance(
        key = 1798351984,
        tracked = false,
        block = @Composable {
            AppText(
                text = "Удалить чат",
                color = MaterialTheme.colorScheme.error,
            )
        },
    ) as @Composable () -> Unit

    /**
     * The LazyItemScope receiver lets this run as a lazy list item. LoadingRows fills that single
     * item.
     */
    val loadingItem: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(
        key = 824941612,
        tracked = false,
        block = @Composable fun LazyItemScope.() {
            LoadingRows()
        },
    ) as @Composable LazyItemScope.() -> Unit

    val moreIcon: @Composable () -> Unit = composableLambdaInstance(
        key = 1184594294,
        tracked = false,
        block = @Composable {
            // The string is what accessibility services read for this icon.
            Icon(Icons.Outlined.MoreVert, "Ещё")
        },
    ) as @Composable () -> Unit

    val acceptIcon: @Composable () -> Unit = composableLambdaInstance(
        key = -787511600,
        tracked = false,
        block = @Composable {
            Icon(Icons.Outlined.Check, "Принять")
        },
    ) as @Composable () -> Unit
}
