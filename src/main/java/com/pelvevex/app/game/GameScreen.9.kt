package com.pelvevex.app.game

import androidx.compose.ui.graphics.Color
import com.pelvevex.app.game.effects.CelebrationStats
import com.pelvevex.app.game.effects.HapticType
import com.pelvevex.app.game.effects.ShakeIntensity

/**
 * Thresholds are checked largest first, and the output uses the default locale, so the decimal
 * separator can differ; 2_500_000 -> "2.5M", 1_500 -> "1.5k", and negatives always fall through
 * unscaled ("-5000").
 */
private fun formatNumber(n: Int): String = when {
    n >= 1_000_000 -> "%.1fM".format(n / 1_000_000.0)
    n >= 1_000     -> "%.1fk".format(n / 1_000.0)
    else           -> "$n"
}

/**
 * Exhaustive `when` with no else, so adding a constant to the view-model enum will not compile
 * until it is mapped here.
 */
private fun GameViewModel.ShakeIntensity.toEffectShake(): ShakeIntensity = when (this) {
    GameViewModel.ShakeIntensity.LIGHT -> ShakeIntensity.LIGHT
    GameViewModel.ShakeIntensity.MEDIUM -> ShakeIntensity.MEDIUM
    GameViewModel.ShakeIntensity.HEAVY -> ShakeIntensity.HEAVY
    GameViewModel.ShakeIntensity.BOOM -> ShakeIntensity.BOOM
}

private fun GameViewModel.HapticType.toEffectHaptic(): HapticType = when (this) {
    GameViewModel.HapticType.TICK -> HapticType.TICK
    GameViewModel.HapticType.SUCCESS -> HapticType.SUCCESS
    GameViewModel.HapticType.WARNING -> HapticType.WARNING
    GameViewModel.HapticType.FAILURE -> HapticType.FAILURE
    GameViewModel.HapticType.HEAVY -> HapticType.HEAVY
    GameViewModel.HapticType.BOOM -> HapticType.BOOM
}

/** Inline accessor that reads `state.value` and exposes it as a [GameViewModel.UiState]. */
private inline fun readScreenState(state: androidx.compose.runtime.State<GameViewModel.UiState>): GameViewModel.UiState =
    state.value

/**
 * Inline, so the `.value` read and its Compose subscription happen in the caller's scope.
 */
private inline fun readFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value
private inline fun readCanvasState(state: androidx.compose.runtime.State<GameViewModel.UiState>): GameViewModel.UiState =
    state.value

private inline fun readMenuFlag(state: androidx.compose.runtime.State<Boolean>): Boolean = state.value
private inline fun readMenuFloat(state: androidx.compose.runtime.State<Float>): Float = state.value

private inline fun readRingColor(state: androidx.compose.runtime.State<Color>): Color = state.value

private inline fun readProgress(state: androidx.compose.runtime.State<Float>): Float = state.value

private inline fun setBottomSheetKind(state: androidx.compose.runtime.MutableState<BottomSheetKind?>, kind: BottomSheetKind?) {
    state.value = kind
}

private inline fun setCelebrationStats(state: androidx.compose.runtime.MutableState<CelebrationStats?>, stats: CelebrationStats?) {
    state.value = stats
}
