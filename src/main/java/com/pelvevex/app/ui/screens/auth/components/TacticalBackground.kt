/*
 * Paints an animated dark backdrop for the auth screens on one full-size canvas. Layers go back to
 * front: a radial base gradient, two tinted corner glows, 80 faint fixed specks, jagged cracks and
 * drifting particles. Seeds are built once per count, and each frame rebuilds a Random from them,
 * so every crack and particle path comes out the same in every frame. Only the looping phase
 * animation moves things, so only the particles change over time.
 */
package com.pelvevex.app.ui.screens.auth.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.unit.dp
import com.pelvevex.app.ui.theme.NecroBlack
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroCarbon
import com.pelvevex.app.ui.theme.NecroOrange
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.sin
import kotlin.random.Random
import kotlin.ranges.coerceIn

@Composable
fun TacticalBackground(
    modifier: Modifier = Modifier,
    particleCount: Int = 14,
    crackCount: Int = 6
) {
    BoxWithConstraints(
        modifier = modifier
            .fillMaxSize()
            .background(NecroBlack)
    ) {
        // Sizes are in pixels. The draw lambda captures them, so all geometry scales with the box.
        val width = constraints.maxWidth.toFloat()
        val height = constraints.maxHeight.toFloat()
        // Deterministic seeds keep cracks and particles stable across recompositions.
        val crackSeeds = remember(crackCount) { List(crackCount) { Random(it * 73 + 1).nextLong() } }
        // This list is keyed on particleCount, so changing the count rebuilds it. Particle i is
        // seeded from i*31+7, so particle 0 uses Random(7).
        val particleSeeds = remember(particleCount) { List(particleCount) { Random(it * 31 + 7).nextLong() } }

        val transition = rememberInfiniteTransition(label = "tactical-bg")
        // The phase is read inside the draw lambda, so each new value redraws the canvas. It rises
        // linearly from 0 to 1 over 12 seconds, then restarts at 0.
        val phase by transition.animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(durationMillis = 12_000, easing = LinearEasing)),
            label = "particle-phase"
        )

        Canvas(modifier = Modifier.fillMaxSize(), onDraw = {
            drawRect(
                brush = Brush.radialGradient(
                    colors = listOf(NecroCarbon, NecroBlack),
                    center = Offset(width * 0.5f, height * 0.5f),
                    radius = max(width, height)
                )
            )

            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(NecroBlood.copy(alpha = 0.18f), Color.Transparent),
                    center = Offset(width * 0.1f, height * 0.15f),
                    radius = width * 0.6f
                ),
                radius = width * 0.6f,
                center = Offset(width * 0.1f, height * 0.15f)
            )

            drawCircle(
                brush = Brush.radialGradient(
                    colors = listOf(NecroOrange.copy(alpha = 0.10f), Color.Transparent),
                    center = Offset(width * 0.9f, height * 0.9f),
                    radius = width * 0.55f
                ),
                radius = width * 0.55f,
                center = Offset(width * 0.9f, height * 0.9f)
            )

            val speckRng = Random(42)
            repeat(80) {
                // speckRng is reseeded on every draw, so the 80 specks stay in the same place.
                drawCircle(
                    color = Color.White.copy(alpha = 0.012f),
                    radius = 0.5.dp.toPx(),
                    center = Offset(speckRng.nextFloat() * width, speckRng.nextFloat() * height)
                )
            }

            for (seed in crackSeeds) {
                // A fresh Random from the stored seed replays the same values each frame.
                // drawCrack consumes them in a fixed order, so reordering its calls reshapes every
                // crack.
                val rng = Random(seed)
                drawCrack(rng, width, height)
            }

            // Particles drift upward while swaying sideways.
            particleSeeds.forEachIndexed { index, seed ->
                val rng = Random(seed)
                val originX = rng.nextFloat() * width
                // nextInt(20) yields 0 to 19, so the sway amplitude is 10 to 29 pixels.
                val amplitude = (10 + rng.nextInt(20)).toFloat()
                val speed = 0.6f + rng.nextFloat() * 0.8f
                val radiusScale = 1f + rng.nextFloat() * 1.5f
                // A per-particle offset keeps the particles out of step. For example, phase 0.7
                // plus offset 0.5 wraps to 0.2.
                val localPhase = (phase + rng.nextFloat()) % 1f
                // The sway makes one full sine period per local cycle. Adding index shifts each
                // particle's wave by that many radians.
                val dx = sin((localPhase * 2f * PI).toFloat() + index) * amplitude
                val x = (originX + dx).coerceIn(0f, width)
                // Particles start at the bottom and rise. With height 1000, speed 1.2 and
                // localPhase 0.9, the modulo turns 1080 into 80, so y = 920. Particles faster than
                // 1 wrap back to the bottom within one cycle.
                val y = height - (localPhase * height * speed) % height
                drawCircle(
                    color = NecroBlood.copy(alpha = 0.14f + rng.nextFloat() * 0.18f),
                    radius = 1.2.dp.toPx() * radiusScale,
                    center = Offset(x, y)
                )
            }
        })
    }
}

// Draws a jagged line starting from a random edge of the canvas.
private fun DrawScope.drawCrack(rng: Random, width: Float, height: Float) {
    // Crack opacity falls between 0.04 and 0.08.
    val crackAlpha = 0.04f + rng.nextFloat() * 0.04f
    val color = Color.White.copy(alpha = crackAlpha)
    // Edge 0 is the top, 1 the right, 2 the bottom and any other value the left.
    val startEdge = rng.nextInt(4)
    val (startX, startY) = when (startEdge) {
        0 -> rng.nextFloat() * width to 0f
        1 -> width to rng.nextFloat() * height
        2 -> rng.nextFloat() * width to height
        else -> 0f to rng.nextFloat() * height
    }
    var currentX = startX
    var currentY = startY
    // Each crack has 4 to 7 segments.
    val steps = 4 + rng.nextInt(4)
    // The starting heading is in radians and can point off-canvas. In that case the clamping below
    // pins the segment to the edge.
    var angle = rng.nextFloat() * 2f * PI.toFloat()
    repeat(steps) {
        val length = 30f + rng.nextFloat() * 80f
        // Each step turns by up to 0.35 radians either way, which gives the jagged bends.
        angle += (rng.nextFloat() - 0.5f) * 0.7f
        // Endpoints are clamped to the canvas, so a segment aimed outward slides along the border.
        val nextX = (currentX + cos(angle) * length).coerceIn(0f, width)
        val nextY = (currentY + sin(angle) * length).coerceIn(0f, height)
        drawLine(
            color = color,
            start = Offset(currentX, currentY),
            end = Offset(nextX, nextY),
            strokeWidth = 0.6.dp.toPx(),
            cap = StrokeCap.Round
        )
        // The next segment starts at this clamped end, which keeps the polyline connected.
        currentX = nextX
        currentY = nextY
    }
}
