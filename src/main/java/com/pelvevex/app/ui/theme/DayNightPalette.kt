/*
 * Bundles one day phase's sky, ground, building, accent, particle, grid and tint colors with
 * vignette and bloom strengths into a single value-compared object, tagged with that phase.
 */
package com.pelvevex.app.ui.theme

import androidx.compose.ui.graphics.Color

/**
 * Paleta cromática para cada fase del día.
 */
data class DayNightPalette(
    val skyTop: Color,
    val skyBottom: Color,
    val groundLight: Color,
    val groundShadow: Color,
    val buildingHighlight: Color,
    val buildingShadow: Color,
    val accentBlood: Color,
    val accentWarn: Color,
    val particleColor: Color,
    val vignetteIntensity: Float,
    val bloomIntensity: Float,
    val gridStroke: Color,
    val surfaceTint: Color,
    val phase: Phase
) {
    /**
     * Ordinals follow declaration order, from DAWN at 0 to NIGHT at 4.
     */
    enum class Phase { DAWN, MORNING, DUSK, TWILIGHT, NIGHT }
}
