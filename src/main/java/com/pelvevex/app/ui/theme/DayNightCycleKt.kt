@file:JvmName("DayNightCycleKt")

package com.pelvevex.app.ui.theme

import androidx.compose.runtime.compositionLocalOf

/**
 * Day-night palette provided to the composition.
 * Defaults to the palette at full progress (1.0).
 */
val LocalDayNight = compositionLocalOf { DayNightCycle.paletteFor(1f) }
