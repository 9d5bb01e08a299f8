/*
 * Shows a labelled resource count that eases between values and answers each change with a short
 * scale bump and a color tint. One effect keyed on count records the direction and stamps
 * pulseTrigger with System.nanoTime. Two effects keyed on that stamp set the scale and flash
 * targets, which animated states then smooth. The smoothed flash and the direction choose the
 * color target, and two private helpers format the number and mix the colors.
 */
package com.pelvevex.app.game.effects

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.sp
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroDust
import kotlinx.coroutines.delay

/**
 * Animated resource display that:
 * - Smoothly counts up/down when quantity changes
 * - Flashes towards white on increase, towards red on decrease
 * - Pulses its scale once on every change
 */
@Composable
fun AnimatedResourceCell(
    label: String,
    count: Int,
    color: Color,
    modifier: Modifier = Modifier
) {
    // The count tweens over 600 ms, so a jump from 10 to 20 passes through the integers in
    // between, and each of them goes through formatResourceNumber.
    val animatedCount by animateIntAsState(
        targetValue = count,
        animationSpec = tween(durationMillis = 600),
        label = "resourceCount_$label"
    )

    // prev starts at the first count, so the first composition is not treated as a change and no
    // pulse or flash plays.
    var prev by remember { mutableStateOf(count) }
    var lastDirection by remember { mutableStateOf(0) } // 1=up, -1=down
    // A fresh nanoTime stamp gives a new key on each change, so both effects restart even when two
    // changes in a row go the same way; 0 means no change yet.
    var pulseTrigger by remember { mutableStateOf(0L) }

    // This also runs on the first composition, and the comparison with prev makes that run do
    // nothing.
    LaunchedEffect(count) {
        if (count != prev) {
            lastDirection = if (count > prev) 1 else -1
            pulseTrigger = System.nanoTime()
            prev = count
        }
    }

    var pulseTarget by remember { mutableStateOf(1f) }
    val scale by animateFloatAsState(
        targetValue = pulseTarget,
        animationSpec = spring(dampingRatio = 0.5f, stiffness = 400f),
        label = "resourceScale_$label"
    )

    LaunchedEffect(pulseTrigger) {
        if (pulseTrigger == 0L) return@LaunchedEffect
        // The spring's damping ratio of 0.5 is below 1, so the scale overshoots around 1.1 and
        // around 1 instead of settling straight onto them.
        pulseTarget = 1.1f
        delay(120)
        pulseTarget = 1f
    }

    var flashAlpha by remember { mutableStateOf(0f) }
    LaunchedEffect(pulseTrigger) {
        if (pulseTrigger == 0L) return@LaunchedEffect
        // The flag stays at 1 for 280 ms and the 280 ms tween smooths its rise and fall, so the
        // tint lasts roughly 560 ms.
        flashAlpha = 1f
        delay(280)
        flashAlpha = 0f
    }

    val flash by animateFloatAsState(
        targetValue = flashAlpha,
        animationSpec = tween(280),
        label = "flash_$label"
    )
    val animatedColor by animateColorAsState(
        targetValue = when {
            // Scaling by 0.5 caps the mix at halfway; a flash of 0.6 moves 30% toward white.
            // Before any change lastDirection is 0, and the else branch applies.
            flash > 0f && lastDirection > 0 -> lerpColor(color, Color.White, flash * 0.5f)
            flash > 0f && lastDirection < 0 -> lerpColor(color, NecroBlood, flash * 0.5f)
            else -> color
        },
        animationSpec = tween(280),
        label = "color_$label"
    )

    Column(
        modifier = modifier
            .scale(scale),
        horizontalAlignment = Alignment.CenterHorizontally,
        verticalArrangement = Arrangement.Top
    ) {
        Text(
            text = label,
            color = NecroDust,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            text = formatResourceNumber(animatedCount),
            color = animatedColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/** Shortens large counts to one decimal with a k/M suffix. */
private fun formatResourceNumber(n: Int): String = when {
    // 1_500_000 shows as "1.5M" and 2_345 as "2.3k". The decimal separator follows the default
    // locale. Negative counts are shown in full. From 999_950 the k form would read "1000.0k".
    n >= 999_950 -> "%.1fM".format(n / 1_000_000.0)
    n >= 1_000 -> "%.1fk".format(n / 1000.0)
    else -> n.toString()
}

private fun lerpColor(a: Color, b: Color, t: Float): Color {
    // Clamping keeps each channel inside the range between a and b, so t = 0 gives a and t = 1
    // gives b.
    val frac = t.coerceIn(0f, 1f)
    return Color(
        red = a.red + (b.red - a.red) * frac,
        green = a.green + (b.green - a.green) * frac,
        blue = a.blue + (b.blue - a.blue) * frac,
        alpha = a.alpha + (b.alpha - a.alpha) * frac
    )
}
