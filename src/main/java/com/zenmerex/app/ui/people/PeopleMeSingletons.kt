package com.zenmerex.app.ui.people

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.AccountCircle
import androidx.compose.material.icons.outlined.AlternateEmail
import androidx.compose.material.icons.outlined.DeleteOutline
import androidx.compose.material.icons.outlined.Link
import androidx.compose.material.icons.outlined.MoreVert
import androidx.compose.material.icons.outlined.QrCode2
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.zenmerex.app.ui.common.AppText

// Shared stateless composable lambdas used by the PeopleMe screen.
internal object PeopleMeSingletons {

    /**
     * Each val is created once, when this object is first accessed, and every call site shares
     * that one lambda. Sharing works only because none of these lambdas captures state or
     * parameters. A null contentDescription marks the icon as decorative, so accessibility
     * services skip it.
     */
    internal val deletePhotoIcon: @Composable () -> Unit =
        @Composable {
            // The error tint marks this icon as a destructive action, matching the error-coloured
            // "Удалить фото" text.
            Icon(
                imageVector = Icons.Outlined.DeleteOutline,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
            )
        }

    /**
     * A non-null description makes accessibility services announce this icon. The fixed white tint
     * ignores the light or dark colour scheme, unlike the colorScheme tints used elsewhere here.
     */
    internal val myQrIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.QrCode2,
                contentDescription = "Мой QR-код",
                tint = Color.White,
            )
        }

    internal val usernameIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.AlternateEmail,
                contentDescription = null,
            )
        }

    internal val linkIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.Link,
                contentDescription = null,
            )
        }

    /**
     * The RowScope receiver means this lambda fits only slots whose content runs inside a Row. It
     * cannot be swapped with the plain () -> Unit lambdas.
     */
    internal val arrowRight: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    internal val copyLinkText: @Composable () -> Unit =
        @Composable {
            // This is a literal string, not a string resource, so it stays the same whatever the
            // device locale.
            AppText("Копировать ссылку")
        }

    internal val accountIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.AccountCircle,
                contentDescription = null,
            )
        }

    internal val makePrimaryText: @Composable () -> Unit =
        @Composable {
            AppText("Сделать основным")
        }

    internal val deletePhotoText: @Composable () -> Unit =
        @Composable {
            // The error colour here matches the tint of the DeleteOutline icons.
            AppText(
                text = "Удалить фото",
                color = MaterialTheme.colorScheme.error,
            )
        }

    internal val deletePhotoIconCopy: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.DeleteOutline,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.error,
            )
        }

    internal val accountIconCopy: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.AccountCircle,
                contentDescription = null,
            )
        }

    internal val arrowRightCopy: @Composable RowScope.() -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.KeyboardArrowRight,
                contentDescription = null,
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }

    internal val backIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.AutoMirrored.Outlined.ArrowBack,
                contentDescription = "Назад",
                tint = Color.White,
            )
        }

    internal val moreIcon: @Composable () -> Unit =
        @Composable {
            Icon(
                imageVector = Icons.Outlined.MoreVert,
                contentDescription = "Ещё",
                tint = Color.White,
            )
        }

    internal val makePrimaryTextCopy: @Composable () -> Unit =
        @Composable {
            AppText("Сделать основным")
        }

    internal val changeUsernameText: @Composable () -> Unit =
        @Composable {
            AppText("Изменить имя пользователя")
        }

    internal val deletePhotoTextCopy: @Composable () -> Unit =
        @Composable {
            AppText(
                text = "Удалить фото",
                color = MaterialTheme.colorScheme.error,
            )
        }

    /**
     * This is text, not an icon, but it still takes a RowScope receiver, so only a Row-scoped slot
     * accepts it.
     */
    internal val unblockText: @Composable RowScope.() -> Unit =
        @Composable {
            AppText("Разблокировать")
        }
}
