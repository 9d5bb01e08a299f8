package com.pelvevex.app.ui.screens.auth.components

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevex.app.ui.theme.NecroBone

// Loading spinner shown inside the tactical button's AnimatedVisibility.
internal val lambda_1: @Composable AnimatedVisibilityScope.() -> Unit = {
    CircularProgressIndicator(
        modifier = Modifier.size(22.dp),
        color = NecroBone,
        strokeWidth = 2.4.dp)
}
