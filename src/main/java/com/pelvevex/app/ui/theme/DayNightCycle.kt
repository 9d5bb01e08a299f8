/*
 * Turns one day-progress value into a full set of scene colors and lighting intensities.
 * paletteFor clamps the progress, picks one of five bands and rescales the value to 0..1 within
 * that band. It eases that value with a cubic curve and has lerpPalette blend the band's start and
 * end anchors field by field. redAlertOverlay can then pull an already computed palette toward
 * fixed reds. The anchors are immutable and no function keeps state, so calls may come in any
 * order; the composition local falls back to the palette at progress 1.0, the very end of the
 * NIGHT band.
 */
package com.pelvevex.app.ui.theme

import androidx.compose.runtime.compositionLocalOf
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import kotlin.math.abs

/**
 * Day-Night Cycle
 *
 * Maps day progress (0..1) to visual palettes. The sky, lighting and
 * atmosphere shift with the passage of time.
 *
 * Mapping:
 *   dayProgress 0.00-0.15 → DAWN
 *   dayProgress 0.15-0.40 → MORNING
 *   dayProgress 0.40-0.65 → DUSK
 *   dayProgress 0.65-0.90 → TWILIGHT
 *   dayProgress 0.90-1.00 → NIGHT
 *
 * Uses 10 palette anchors, a start and an end per phase; within a phase the
 * palette eases from its start anchor to its end anchor.
 */
object DayNightCycle {

    /**
     * Anchors come in start and end pairs per band, and lerpPalette blends every color and
     * intensity field between a pair. Both anchors of each pair carry the same phase tag, so the
     * reported phase stays constant across a band.
     */
    private val DAWN_START = DayNightPalette(
        skyTop = Color(0xFFFFD6A5),
        skyBottom = Color(0xFFFF9B6B),
        groundLight = Color(0xFFE8C9A0),
        groundShadow = Color(0xFFA8855E),
        buildingHighlight = Color(0xFFFFE3B8),
        buildingShadow = Color(0xFF8A6342),
        accentBlood = Color(0xFFD64545),
        accentWarn = Color(0xFFF2C94C),
        particleColor = Color(0xCCFFD89E),
        vignetteIntensity = 0.05f,
        bloomIntensity = 1.1f,
        gridStroke = Color(0x66B8855E),
        surfaceTint = Color(0xFF1F1A18),
        phase = DayNightPalette.Phase.DAWN
    )

    /**
     * DAWN_END is only approached as progress nears 0.15. At exactly 0.15 the MORNING branch takes
     * over and starts from MORNING_START, because neighbouring bands are never blended with each
     * other.
     */
    private val DAWN_END = DayNightPalette(
        skyTop = Color(0xFFFFB37A),
        skyBottom = Color(0xFFFF9B6B),
        groundLight = Color(0xFFD8B68C),
        groundShadow = Color(0xFF96754E),
        buildingHighlight = Color(0xFFFFD8AC),
        buildingShadow = Color(0xFF7A5638),
        accentBlood = Color(0xFFD64545),
        accentWarn = Color(0xFFF2C94C),
        particleColor = Color(0xCCFFC890),
        vignetteIntensity = 0.08f,
        bloomIntensity = 1.05f,
        gridStroke = Color(0x66A87A55),
        surfaceTint = Color(0xFF1D1816),
        phase = DayNightPalette.Phase.DAWN
    )

    private val MORNING_START = DayNightPalette(
        skyTop = Color(0xFFB8E3FF),
        skyBottom = Color(0xFF7FB4D8),
        groundLight = Color(0xFFA8B4C0),
        groundShadow = Color(0xFF5E6A78),
        buildingHighlight = Color(0xFFD4DDE6),
        buildingShadow = Color(0xFF4A5260),
        accentBlood = Color(0xFFC93A3A),
        accentWarn = Color(0xFFE8B838),
        particleColor = Color(0xB3D8E0EC),
        vignetteIntensity = 0.10f,
        bloomIntensity = 1.0f,
        gridStroke = Color(0x66708090),
        surfaceTint = Color(0xFF181A1D),
        phase = DayNightPalette.Phase.MORNING
    )

    private val MORNING_END = DayNightPalette(
        skyTop = Color(0xFF7FB0D4),
        skyBottom = Color(0xFF5A7894),
        groundLight = Color(0xFF8290A0),
        groundShadow = Color(0xFF4A5460),
        buildingHighlight = Color(0xFFAAB6C2),
        buildingShadow = Color(0xFF3E4654),
        accentBlood = Color(0xFFBF3030),
        accentWarn = Color(0xFFDCA830),
        particleColor = Color(0xA0B8C2D0),
        vignetteIntensity = 0.15f,
        bloomIntensity = 0.95f,
        gridStroke = Color(0x665A6878),
        surfaceTint = Color(0xFF161719),
        phase = DayNightPalette.Phase.MORNING
    )

    /**
     * DEFAULT is taken from this band: progress 0.5 remaps to 0.4 here, which eases to 4 × 0.064 =
     * 0.256, so DEFAULT sits about a quarter of the way from DUSK_START to DUSK_END.
     */
    private val DUSK_START = DayNightPalette(
        skyTop = Color(0xFFE86A19),
        skyBottom = Color(0xFFC83218),
        groundLight = Color(0xFF8C5A38),
        groundShadow = Color(0xFF4A2818),
        buildingHighlight = Color(0xFFE8A06A),
        buildingShadow = Color(0xFF3A1A0E),
        accentBlood = Color(0xFFC92020),
        accentWarn = Color(0xFFE86A19),
        particleColor = Color(0xCCFF8838),
        vignetteIntensity = 0.25f,
        bloomIntensity = 1.15f,
        gridStroke = Color(0x80733020),
        surfaceTint = Color(0xFF1F140E),
        phase = DayNightPalette.Phase.DUSK
    )

    private val DUSK_END = DayNightPalette(
        skyTop = Color(0xFFA81E1E),
        skyBottom = Color(0xFF6E0E10),
        groundLight = Color(0xFF5E2820),
        groundShadow = Color(0xFF2A1208),
        buildingHighlight = Color(0xFFB85838),
        buildingShadow = Color(0xFF1F0A06),
        accentBlood = Color(0xFFE33636),
        accentWarn = Color(0xFFE86A19),
        particleColor = Color(0xCCD63818),
        vignetteIntensity = 0.40f,
        bloomIntensity = 1.2f,
        gridStroke = Color(0x804A1818),
        surfaceTint = Color(0xFF1A0E0C),
        phase = DayNightPalette.Phase.DUSK
    )

    private val TWILIGHT_START = DayNightPalette(
        skyTop = Color(0xFF2A1A3A),
        skyBottom = Color(0xFF1A0E2E),
        groundLight = Color(0xFF2C1F35),
        groundShadow = Color(0xFF0F0818),
        buildingHighlight = Color(0xFF4A2E50),
        buildingShadow = Color(0xFF0E0612),
        accentBlood = Color(0xFFE33636),
        accentWarn = Color(0xFFD8682A),
        particleColor = Color(0xB36A3A5A),
        vignetteIntensity = 0.50f,
        bloomIntensity = 1.1f,
        gridStroke = Color(0x80281836),
        surfaceTint = Color(0xFF14101C),
        phase = DayNightPalette.Phase.TWILIGHT
    )

    private val TWILIGHT_END = DayNightPalette(
        skyTop = Color(0xFF120820),
        skyBottom = Color(0xFF050308),
        groundLight = Color(0xFF180E20),
        groundShadow = Color(0xFF050308),
        buildingHighlight = Color(0xFF2A1A30),
        buildingShadow = Color(0xFF050308),
        accentBlood = Color(0xFFFF3838),
        accentWarn = Color(0xFFC85820),
        particleColor = Color(0xC04A2230),
        vignetteIntensity = 0.55f,
        bloomIntensity = 1.05f,
        gridStroke = Color(0x80180E20),
        surfaceTint = Color(0xFF0E0A14),
        phase = DayNightPalette.Phase.TWILIGHT
    )

    /**
     * NIGHT spans only 0.90 to 1.00, so its whole ease runs over a range 2.5 times shorter than
     * the 0.25-wide middle bands.
     */
    private val NIGHT_START = DayNightPalette(
        skyTop = Color(0xFF0E0E10),
        skyBottom = Color(0xFF050507),
        groundLight = Color(0xFF181818),
        groundShadow = Color(0xFF050507),
        buildingHighlight = Color(0xFF2A1A1A),
        buildingShadow = Color(0xFF050304),
        accentBlood = Color(0xFFFF4545),
        accentWarn = Color(0xFFC04818),
        particleColor = Color(0xCC8A1A1A),
        vignetteIntensity = 0.58f,
        bloomIntensity = 1.1f,
        gridStroke = Color(0x803A1818),
        surfaceTint = Color(0xFF0F0A0A),
        phase = DayNightPalette.Phase.NIGHT
    )

    /**
     * All anchors must stay declared above DEFAULT, because object properties initialize top to
     * bottom and DEFAULT calls paletteFor during that initialization.
     */
    private val NIGHT_END = DayNightPalette(
        skyTop = Color(0xFF0A0608),
        skyBottom = Color(0xFF030103),
        groundLight = Color(0xFF14080A),
        groundShadow = Color(0xFF030103),
        buildingHighlight = Color(0xFF38181A),
        buildingShadow = Color(0xFF030103),
        accentBlood = Color(0xFFFF5050),
        accentWarn = Color(0xFFB83820),
        particleColor = Color(0xE6A82020),
        vignetteIntensity = 0.60f,
        bloomIntensity = 1.2f,
        gridStroke = Color(0x804A1A1A),
        surfaceTint = Color(0xFF120808),
        phase = DayNightPalette.Phase.NIGHT
    )

    /** Palette at mid-progress (0.5). */
    val DEFAULT = paletteFor(0.5f)

    /**
     * Get palette for the current day progress (0.0 = dawn, 1.0 = night).
     * Progress is clamped to 0..1. 5-way split across 10 stops.
     */
    fun paletteFor(progress: Float): DayNightPalette {
        // Clamping first means progress below 0 returns the DAWN start blend and progress above 1
        // returns the NIGHT end blend; NaN passes coerceIn unchanged and falls through every
        // comparison to the NIGHT branch.
        val p = progress.coerceIn(0f, 1f)
        // Upper bounds are tested in ascending order, so each band is half-open and a value
        // exactly on a boundary belongs to the later band.
        return when {
            // Example: p = 0.075 remaps to 0.5, which the ease leaves at 0.5, giving the halfway
            // blend of the two DAWN anchors.
            p < 0.15f -> lerpPalette(DAWN_START, DAWN_END, remap(p, 0f, 0.15f))
            // Example: p = 0.20 remaps to (0.20 − 0.15) / 0.25 = 0.2, which eases to 4 × 0.008 =
            // 0.032, so the palette is still almost exactly MORNING_START.
            p < 0.40f -> lerpPalette(MORNING_START, MORNING_END, remap(p, 0.15f, 0.40f))
            p < 0.65f -> lerpPalette(DUSK_START, DUSK_END, remap(p, 0.40f, 0.65f))
            p < 0.90f -> lerpPalette(TWILIGHT_START, TWILIGHT_END, remap(p, 0.65f, 0.90f))
            else       -> lerpPalette(NIGHT_START, NIGHT_END, remap(p, 0.90f, 1.00f))
        }
    }

    /**
     * Override a palette for Red Alert state.
     * Shifts the colors toward dark reds; intensity (clamped to 0..1) scales the shift.
     */
    fun redAlertOverlay(base: DayNightPalette, intensity: Float = 1.0f): DayNightPalette {
        // At intensity 0 every field keeps base's value; at 1 the full per-field weights below
        // apply. Every color weight is below 1, so even full intensity only moves each color part
        // of the way toward its red target.
        val t = intensity.coerceIn(0f, 1f)
        val crimson = Color(0xFFFF1818)
        val darkRed = Color(0xFF2A0606)
        // copy keeps base's phase, so the overlay never changes the reported phase. Example at t =
        // 0.5: skyTop moves 22.5% toward darkRed, accentBlood 35% toward crimson, and a vignette
        // of 0.55 becomes 0.65. Vignette is capped at 0.85 while bloom is not, so a bloom of 1.2
        // at t = 1 becomes 1.45.
        return base.copy(
            skyTop = lerp(base.skyTop, darkRed, t * 0.45f),
            skyBottom = lerp(base.skyBottom, Color(0xFF120202), t * 0.55f),
            groundLight = lerp(base.groundLight, Color(0xFF3A0E0E), t * 0.40f),
            groundShadow = lerp(base.groundShadow, Color(0xFF080203), t * 0.45f),
            buildingHighlight = lerp(base.buildingHighlight, Color(0xFF6A1818), t * 0.35f),
            buildingShadow = lerp(base.buildingShadow, Color(0xFF050102), t * 0.45f),
            accentBlood = lerp(base.accentBlood, crimson, t * 0.70f),
            accentWarn = lerp(base.accentWarn, Color(0xFFFF6A1A), t * 0.50f),
            particleColor = lerp(base.particleColor, Color(0xCCC81818), t * 0.60f),
            vignetteIntensity = (base.vignetteIntensity + t * 0.20f).coerceAtMost(0.85f),
            bloomIntensity = base.bloomIntensity + t * 0.25f,
            gridStroke = lerp(base.gridStroke, Color(0xCC6A1818), t * 0.60f),
            surfaceTint = lerp(base.surfaceTint, Color(0xFF1F0808), t * 0.50f)
        )
    }

    // ─── INTERNAL HELPERS ───

    private fun lerpPalette(
        a: DayNightPalette,
        b: DayNightPalette,
        t: Float
    ): DayNightPalette {
        // Easing is applied once here, so every field follows the same curve and stays in step.
        // easeInOutCubic maps 0.25 to 0.0625, 0.5 to 0.5 and 0.75 to 0.9375, so change is slow
        // near both anchors and fastest mid-band.
        val smooth = easeInOutCubic(t)
        // Every field is set explicitly, so a field added to DayNightPalette needs its own line
        // here to be blended.
        return DayNightPalette(
            skyTop = lerp(a.skyTop, b.skyTop, smooth),
            skyBottom = lerp(a.skyBottom, b.skyBottom, smooth),
            groundLight = lerp(a.groundLight, b.groundLight, smooth),
            groundShadow = lerp(a.groundShadow, b.groundShadow, smooth),
            buildingHighlight = lerp(a.buildingHighlight, b.buildingHighlight, smooth),
            buildingShadow = lerp(a.buildingShadow, b.buildingShadow, smooth),
            accentBlood = lerp(a.accentBlood, b.accentBlood, smooth),
            accentWarn = lerp(a.accentWarn, b.accentWarn, smooth),
            particleColor = lerp(a.particleColor, b.particleColor, smooth),
            vignetteIntensity = lerpFloat(a.vignetteIntensity, b.vignetteIntensity, smooth),
            bloomIntensity = lerpFloat(a.bloomIntensity, b.bloomIntensity, smooth),
            gridStroke = lerp(a.gridStroke, b.gridStroke, smooth),
            surfaceTint = lerp(a.surfaceTint, b.surfaceTint, smooth),
            // The discrete tag can't be interpolated — hand off at the midpoint.
            phase = if (smooth >= 0.5f) b.phase else a.phase
        )
    }

    /**
     * Every caller passes a band whose from and to differ, so the division never divides by zero.
     * The clamp keeps the result in 0..1 even if v lies outside the band.
     */
    private fun remap(v: Float, from: Float, to: Float): Float {
        return ((v - from) / (to - from)).coerceIn(0f, 1f)
    }

    /** Smooth in-out easing — transitions breathe instead of snap */
    private fun easeInOutCubic(t: Float): Float =
        if (t < 0.5f) 4f * t * t * t else 1f - abs(-2f * t + 2f).let { it * it * it } / 2f

    /**
     * The blend is unclamped: t = 0 gives a and t = 1 gives b. Here t always comes from
     * easeInOutCubic on a clamped input, so it stays within 0..1.
     */
    private fun lerpFloat(a: Float, b: Float, t: Float): Float = a + (b - a) * t
}

/**
 * Day-night palette provided to the composition.
 * Defaults to the palette at full progress (1.0).
 */
val LocalDayNight = compositionLocalOf { DayNightCycle.paletteFor(1f) }
