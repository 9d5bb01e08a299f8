package com.pelvevex.app.ui.screens.auth

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import com.pelvevex.app.ui.theme.necroDust

/**
 * A single object-level value, so every use of this label shares one lambda instance; it captures
 * no state.
 */
internal object `ComposableSingletons$LoginScreenKt` {
    // Content of the "create an account" text button on the login screen.
    val `lambda-1`: @Composable RowScope.() -> Unit = {
        Text(
            text = "PAS DE COMPTE ? REJOINS LA RESISTANCE",
            color = necroDust,
            fontSize = 12.sp,
            fontWeight = FontWeight.W600,
            letterSpacing = 2.sp
        )
    }
}
