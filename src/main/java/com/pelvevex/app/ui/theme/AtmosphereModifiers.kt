/*
 * Compose draw modifiers that paint a day-night sky and bloom behind content and a dark vignette
 * over it. dayNightAtmosphere applies the background first and the vignette second, so the
 * gradient sits under the content and the vignette on top. Both modifiers build their brushes
 * inside drawWithCache, so the brushes are rebuilt only when the size or a state read there
 * changes.
 */
package com.pelvevex.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.drawWithCache
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Draws behind the content:
 *  1. The sky gradient from `skyTop` to `skyBottom`.
 *  2. A bloom anchored near the bottom center, tinted with `skyBottom` at an
 *     alpha of `bloomIntensity * 0.55` (capped at 0.85) fading to `Transparent`.
 */
fun Modifier.atmosphericBackground(palette: DayNightPalette): Modifier = composed {
    drawWithCache {
        val skyBrush = Brush.verticalGradient(
            0f to palette.skyTop,
            1f to palette.skyBottom,
        )
        // Example: a bloomIntensity of 2 gives 1.1, which is capped to 0.85, and negative values
        // give 0.
        val bloomAlpha = (palette.bloomIntensity * 0.55f).coerceIn(0f, 0.85f)
        val bloomColor = palette.skyBottom.copy(alpha = bloomAlpha)
        // The bloom is centered horizontally at 78% of the height, with a radius of 55% of the
        // longer side.
        val bloomBrush = Brush.radialGradient(
            colors = listOf(bloomColor, Color.Transparent),
            center = Offset(size.width * 0.5f, size.height * 0.78f),
            radius = maxOf(size.width, size.height) * 0.55f,
        )
        onDrawBehind {
            drawRect(skyBrush)
            // The bloom is drawn after the sky so that it tints the sky, and both rectangles fill
            // the whole bounds.
            drawRect(bloomBrush)
        }
    }
}

/** Draws a radial vignette over the content. */
fun Modifier.vignette(intensity: Float): Modifier = this.then(
    Modifier.drawWithCache {
        val strength = intensity.coerceIn(0f, 1f)
        // Because strength is at most 1, the edge alpha is at most 0.85 and the mid alpha at most
        // 0.35, so the 0.95 and 0.50 caps are never reached.
        val edge = (strength * 0.85f).coerceIn(0f, 0.95f)
        val mid = (strength * 0.35f).coerceIn(0f, 0.50f)
        // The inner 55% of the radius stays clear, and the radius uses the shorter side, so the
        // corners lie past the last stop and keep the edge alpha.
        val brush = Brush.radialGradient(
            0.55f to Color.Transparent,
            0.80f to Color.Black.copy(alpha = mid),
            1.00f to Color.Black.copy(alpha = edge),
            center = Offset(size.width * 0.5f, size.height * 0.5f),
            radius = minOf(size.width, size.height) * 0.85f,
        )
        onDrawWithContent {
            drawContent()
            // The content is drawn first so the vignette overlays it, and at a strength of 0.02 or
            // less the rectangle is skipped.
            if (strength > 0.02f) drawRect(brush)
        }
    },
)

@Composable
fun rememberDayNightPalette(): DayNightPalette = LocalDayNight.current

fun Modifier.dayNightAtmosphere(palette: DayNightPalette): Modifier =
    this.atmosphericBackground(palette).vignette(palette.vignetteIntensity)
