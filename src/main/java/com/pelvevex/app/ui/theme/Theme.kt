/*
 * Builds a dark Material 3 color scheme from PelvevexColors and recolors the host window's system
 * bars after composition. It then wraps the content in MaterialTheme with that scheme,
 * PelvevexTypography and PelvevexShapes.
 */
package com.pelvevex.app.ui.theme

import android.app.Activity
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalView
import androidx.core.view.WindowCompat

/**
 * Tema oficial de NECRÓPOLIS.
 *
 * Decisiones:
 *  - Solo esquema oscuro.
 *  - Barras de sistema con fondo asfalto e iconos claros.
 *  - Acentos en sangre, fuego y cian eléctrico.
 */
@Composable
fun PelvevexTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit
) {
    // Error roles reuse BloodRed, so primary and error show the same red. Container roles use
    // translucent tints of their accent, for example FireOrange at alpha 0.15 for
    // secondaryContainer.
    val colorScheme = darkColorScheme(
        primary = PelvevexColors.BloodRed,
        onPrimary = PelvevexColors.Bone,
        primaryContainer = PelvevexColors.BloodRedDark,
        onPrimaryContainer = PelvevexColors.Bone,

        secondary = PelvevexColors.FireOrange,
        onSecondary = PelvevexColors.Asphalt,
        secondaryContainer = PelvevexColors.FireOrange.copy(alpha = 0.15f),
        onSecondaryContainer = PelvevexColors.FireOrange,

        tertiary = PelvevexColors.ElectricCyan,
        onTertiary = PelvevexColors.Asphalt,

        background = PelvevexColors.Asphalt,
        onBackground = PelvevexColors.Bone,

        surface = PelvevexColors.Carbon,
        onSurface = PelvevexColors.Bone,
        surfaceVariant = PelvevexColors.Concrete,
        onSurfaceVariant = PelvevexColors.Dust,

        error = PelvevexColors.BloodRed,
        onError = PelvevexColors.Bone,
        errorContainer = PelvevexColors.BloodRed.copy(alpha = 0.15f),
        onErrorContainer = PelvevexColors.BloodRedGlow,

        outline = PelvevexColors.Rust,
        outlineVariant = PelvevexColors.Concrete,
        scrim = PelvevexColors.AsphaltDeep,
    )

    val view = LocalView.current
    // Skipped when the view runs inside an editing tool such as a layout preview, so no window is
    // touched there.
    if (!view.isInEditMode) {
        // SideEffect runs after every successful composition, so the bar settings are reapplied on
        // each recomposition. The as? cast turns this into a no-op when the context is not an
        // Activity.
        SideEffect {
            (view.context as? Activity)?.window?.let { window ->
                window.statusBarColor = PelvevexColors.Asphalt.toArgb()
                window.navigationBarColor = PelvevexColors.Asphalt.toArgb()
                val insetsController = WindowCompat.getInsetsController(window, view)
                // False asks for light icons on the dark status bar. The next line does the same
                // for the navigation bar.
                insetsController.isAppearanceLightStatusBars = false
                insetsController.isAppearanceLightNavigationBars = false
            }
        }
    }

    MaterialTheme(
        colorScheme = colorScheme,
        typography = PelvevexTypography,
        shapes = PelvevexShapes,
        content = content
    )
}
