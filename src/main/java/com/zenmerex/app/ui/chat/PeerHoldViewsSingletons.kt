package com.zenmerex.app.ui.chat

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import com.zenmerex.app.ui.common.AppText

/**
 * Cached composable lambdas for the button labels of the peer hold views.
 */
@Suppress("TestFunctionName", "MemberVisibilityCanBePrivate", "ObjectPropertyName", "ObjectPropertyNaming")
object PeerHoldViewsSingletons {
    /**
     * Each label is kept as a single lambda in a field, so every use passes the same instance. The
     * RowScope receiver fits button content slots.
     */
    internal var acceptAndTrustText: @Composable RowScope.() -> Unit = { AppText("Принять и доверять этому отправителю") }
    internal var openSenderChatText: @Composable RowScope.() -> Unit = { AppText("Открыть чат отправителя") }
    /**
     * The error color sets the reject label apart from the other actions.
     */
    internal var rejectText: @Composable RowScope.() -> Unit = { AppText("Отклонить", color = MaterialTheme.colorScheme.error) }
    internal var showAllText: @Composable RowScope.() -> Unit = { AppText("Показать полностью") }
    internal var collapseText: @Composable RowScope.() -> Unit = { AppText("Свернуть") }
}
