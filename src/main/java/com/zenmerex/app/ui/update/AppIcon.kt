package com.zenmerex.app.ui.update

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.Dp
import com.zenmerex.shared.R

/** The app's own launcher icon, [size] square with rounded corners. */
@Composable
fun AppIcon(size: Dp) {
    Image(
        painterResource(R.mipmap.ic_launcher),
        contentDescription = null,
        modifier = Modifier.size(size).clip(RoundedCornerShape(size * 0.22f)),
    )
}
