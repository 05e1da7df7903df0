// Stand-in: the part of haze-utils (not served here) that haze-android 2.0.0's classes call.
package dev.chrisbanes.haze

import android.content.Context
import androidx.compose.ui.node.CompositionLocalConsumerModifierNode
import androidx.compose.ui.node.currentValueOf
import androidx.compose.ui.platform.LocalContext

typealias PlatformContext = Context

fun CompositionLocalConsumerModifierNode.requirePlatformContext(): PlatformContext = currentValueOf(LocalContext)
