package com.pelvevex.app.game.effects

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import kotlinx.coroutines.delay

/**
 * Pulsing timer effect: scales the clock up/down to create urgency, and
 * periodically fires WARNING haptics while the warning is active.
 *
 * The pulse only renders when the warning is active. When active, scale
 * oscillates between 1.0 and 1.1 at 500ms per cycle (reverse). Haptic fires
 * every [PeriodicWarningHaptic] period while active.
 */

/**
 * Scale animation for the timer digits. Returns the current scale.
 * Pass whether the warning is currently active.
 */
@Composable
fun pulseScaleIfActive(warningActive: Boolean): Float {
    // The transition is created whether or not the warning is active, so the composable always
    // makes the same calls and toggling the warning never restarts the animation.
    val transition = rememberInfiniteTransition(label = "timerPulse")
    val scale by transition.animateFloat(
        initialValue = 1f,
        targetValue = 1.10f,
        animationSpec = infiniteRepeatable(
            animation = tween(500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "scale",
    )
    // When inactive this returns exactly 1, although the oscillation keeps running underneath.
    return if (warningActive) scale else 1f
}

/**
 * Fires a WARNING haptic every [periodMs] while [active] is true.
 * First fire is delayed by 1 second.
 *
 * It manages its own loop via LaunchedEffect, no cleanup needed.
 */
@Composable
fun PeriodicWarningHaptic(
    active: Boolean,
    haptic: HapticController?,
    periodMs: Long = 5_000,
) {
    // A change to either key cancels the running loop and starts a new one, so each reactivation
    // waits the full second again.
    LaunchedEffect(active, haptic) {
        // Returning here ends the effect, so nothing fires while inactive or without a controller.
        if (!active || haptic == null) return@LaunchedEffect
        delay(1_000)
        while (true) {
            haptic.feedback(HapticType.WARNING)
            // With the default 5000 ms, haptics fire 1 s, 6 s and 11 s after activation.
            delay(periodMs)
        }
    }
}

/**
 * Modifier helper: applies the pulse scale to whatever it's applied to.
 */
@Composable
fun Modifier.pulseIfActive(warningActive: Boolean): Modifier {
    val scale = pulseScaleIfActive(warningActive)
    return this.scale(scale)
}
