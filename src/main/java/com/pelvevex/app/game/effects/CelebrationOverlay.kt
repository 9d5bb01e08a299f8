/*
 * Draws a full-screen victory overlay in Compose: a dimmed backdrop that fades in, falling
 * confetti, a title that springs to size, four counters that count up, and two action buttons.
 * CelebrationOverlay stacks ConfettiBurst under CelebrationCore. The core waits 280 ms, then flips
 * one flag that both grows the title and starts the StatsBlock counters. ConfettiBurst needs the
 * Canvas to report its size before it spawns pieces; a frame loop then moves plain mutable
 * ConfettiPiece objects and bumps a tick that the Canvas reads, so it redraws every frame.
 */
package com.pelvevex.app.game.effects

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.animateIntAsState
import androidx.compose.animation.core.spring
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevex.app.ui.theme.NecroBlack
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroDust
import com.pelvevex.app.ui.theme.NecroOrange
import com.pelvevex.app.ui.theme.NecroSuccess
import com.pelvevex.app.ui.theme.NecroYellow
import kotlinx.coroutines.delay
import kotlin.random.Random

@Composable
fun CelebrationOverlay(
    visible: Boolean,
    stats: CelebrationStats,
    onReplay: () -> Unit,
    onContinue: () -> Unit,
    modifier: Modifier = Modifier
) {
    // The backdrop fades in over 600 ms and out over 400 ms. During the fade-out the content stays
    // composed, but ConfettiBurst then sees active as false and clears its pieces at once.
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(600, easing = LinearEasing)),
        exit = fadeOut(animationSpec = tween(400))
    ) {
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(NecroBlack.copy(alpha = 0.92f)),
            contentAlignment = Alignment.Center
        ) {
            // Box draws its children in order, so the confetti comes first and falls behind the
            // title, stats and buttons.
            ConfettiBurst(active = visible)
            CelebrationCore(stats = stats, onReplay = onReplay, onContinue = onContinue)
        }
    }
}

@Composable
private fun CelebrationCore(stats: CelebrationStats, onReplay: () -> Unit, onContinue: () -> Unit) {
    // Counters stay at zero and the title at half size for the first 280 ms; then the counters
    // count up and the title springs to full size. The effect is keyed on Unit, so it runs once
    // each time this enters composition.
    var countersStarted by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(280)
        countersStarted = true
    }
    // A medium-bouncy, low-stiffness spring from 0.5 to 1 overshoots past full size before it
    // settles.
    val titleScale by animateFloatAsState(
        targetValue = if (countersStarted) 1f else 0.5f,
        animationSpec = spring(
            dampingRatio = Spring.DampingRatioMediumBouncy,
            stiffness = Spring.StiffnessLow
        ),
        label = "titleScale"
    )
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 24.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "VICTOIRE",
            color = NecroSuccess,
            fontSize = 64.sp,
            fontWeight = FontWeight.Black,
            textAlign = TextAlign.Center,
            modifier = Modifier.scale(titleScale)
        )
        Spacer(Modifier.height(4.dp))
        Text(
            "La nuit est terminee.",
            color = NecroDust,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            textAlign = TextAlign.Center
        )
        Spacer(Modifier.height(28.dp))

        // The same flag drives the counters, so they start counting at the moment the title starts
        // to grow.
        StatsBlock(stats = stats, counting = countersStarted)

        Spacer(Modifier.height(28.dp))

        Row(
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top
        ) {
            ActionPill(text = "REJOUER", color = NecroOrange, onClick = onReplay)
            ActionPill(text = "CONTINUER", color = NecroSuccess, onClick = onContinue)
        }
    }
}

@Composable
private fun StatsBlock(stats: CelebrationStats, counting: Boolean) {
    // Each counter starts at 0 because counting is false on first composition, then runs linearly
    // to its target over 1700 ms. If counting turns false, it runs back to 0.
    val kills by animateIntAsState(
        targetValue = if (counting) stats.zombiesKilled else 0,
        animationSpec = tween(1700, easing = LinearEasing),
        label = "zombies"
    )
    val xp by animateIntAsState(
        targetValue = if (counting) stats.xpEarned else 0,
        animationSpec = tween(1700, easing = LinearEasing),
        label = "xp"
    )
    val loot by animateIntAsState(
        targetValue = if (counting) stats.resourcesLooted else 0,
        animationSpec = tween(1700, easing = LinearEasing),
        label = "loot"
    )
    val survivors by animateIntAsState(
        targetValue = if (counting) stats.survivors else 0,
        animationSpec = tween(1700, easing = LinearEasing),
        label = "survivors"
    )

    // The 8 dp rounded shape is given to both background and border, so the fill and the thin
    // orange outline share the same corners.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(Color(0xFF15151A), RoundedCornerShape(8.dp))
            .border(0.5.dp, NecroOrange.copy(alpha = 0.4f), RoundedCornerShape(8.dp))
            .padding(horizontal = 18.dp, vertical = 16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        StatRow("ZOMBIES TUES", kills, NecroBone)
        StatRow("XP GAGNE", xp, NecroYellow)
        StatRow("RESSOURCES PILLEES", loot, NecroOrange)
        StatRow("SURVIVANTS", survivors, NecroSuccess)
    }
}

@Composable
private fun StatRow(label: String, value: Int, color: Color) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        // The weighted label takes all width the row does not need for the value, which pushes
        // each number to the right edge.
        Text(
            label,
            color = NecroDust,
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.sp,
            modifier = Modifier.weight(1f)
        )
        Text(value.toString(), color = color, fontSize = 18.sp, fontWeight = FontWeight.Black)
    }
}

@Composable
private fun ActionPill(text: String, color: Color, onClick: () -> Unit) {
    // The pressed flag drives a non-bouncing spring between scale 1 and 0.95.
    var pressed by remember { mutableStateOf(false) }
    val pillScale by animateFloatAsState(
        targetValue = if (pressed) 0.95f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioNoBouncy, stiffness = Spring.StiffnessMediumLow),
        label = "pillScale"
    )
    Box(
        modifier = Modifier
            .scale(pillScale)
            .background(color, RoundedCornerShape(6.dp))
            .border(0.5.dp, NecroBone.copy(alpha = 0.3f), RoundedCornerShape(6.dp))
            .clickable {
                // The flag is set before the callback runs, so the pill starts shrinking even if
                // onClick removes the overlay.
                pressed = true
                onClick()
            }
            .padding(horizontal = 22.dp, vertical = 12.dp)
    ) {
        Text(
            text,
            color = NecroBlack,
            fontSize = 13.sp,
            fontWeight = FontWeight.Black,
            letterSpacing = 1.sp
        )
    }
}

@Composable
private fun ConfettiBurst(active: Boolean) {
    // Seeding from the clock gives a different confetti layout each time this enters composition;
    // remember keeps that same generator across recompositions.
    val rng = remember { Random(System.nanoTime()) }
    // A snapshot list makes adding and removing pieces observable. The changes to each piece's
    // fields are not observed, which is why the tick state exists.
    val pieces = remember { mutableStateListOf<ConfettiPiece>() }
    // Holds the canvas width in x and its height in y. The Canvas writes it during drawing, and
    // the effect waits on it.
    var sizePx by remember { mutableStateOf(Offset.Zero) }
    // Holds the time of the previous frame in milliseconds. Zero means no frame yet, which selects
    // a nominal 16 ms step.
    var lastFrame by remember { mutableStateOf(0L) }
    var tick by remember { mutableStateOf(0L) }

    // Keyed on active, so each change restarts the effect. An inactive start empties the list and
    // ends.
    LaunchedEffect(active) {
        if (!active) {
            pieces.clear()
            return@LaunchedEffect
        }
        // Wait for size, then spawn confetti above the top edge.
        while (sizePx.x <= 0f) {
            withFrameNanos { }
        }
        val w = sizePx.x
        val colors = listOf(
            NecroYellow, NecroBlood, NecroSuccess,
            NecroOrange, NecroBone
        )
        // Each piece gets x in [0, w), a start 20 to 220 px above the top, a sideways speed within
        // ±0.04 px/ms, a fall speed of 0.2 to 0.42 px/ms, a spin within ±0.18 deg/ms, a size of 5
        // to 11 px and a phase of 0 to 6.28 for its wiggle.
        repeat(64) {
            pieces += ConfettiPiece(
                x = rng.nextFloat() * w,
                y = -20f - rng.nextFloat() * 200f,
                vx = ((rng.nextFloat() - 0.5f) * 80f) / 1000f, // px per ms
                vy = (200f + rng.nextFloat() * 220f) / 1000f,
                rot = rng.nextFloat() * 360f,
                rotSpeed = ((rng.nextFloat() - 0.5f) * 360f) / 1000f,
                color = colors[rng.nextInt(colors.size)],
                size = 5f + rng.nextFloat() * 6f,
                seed = rng.nextFloat() * 6.28f
            )
        }
        // Animate.
        while (true) {
            withFrameNanos { now ->
                val ms = now / 1_000_000
                // The cap keeps a stalled frame from throwing pieces far down. For example, a 100
                // ms gap moves pieces as if only 64 ms had passed.
                val dt = if (lastFrame == 0L) 16L else (ms - lastFrame).coerceAtMost(64)
                lastFrame = ms
                if (sizePx.x > 0f && sizePx.y > 0f) {
                    val iter = pieces.iterator()
                    while (iter.hasNext()) {
                        val p = iter.next()
                        // Wiggle horizontal motion to mimic real confetti.
                        p.x += p.vx * dt + (kotlin.math.sin((ms / 200f) + p.seed) * 0.5f)
                        p.y += p.vy * dt
                        p.rot += p.rotSpeed * dt
                        // Fall speed grows by 0.0004 px/ms every millisecond. After one second a
                        // piece that began at 0.2 px/ms falls at 0.6 px/ms.
                        p.vy += dt * 0.0004f // gravity-ish
                        // A piece is dropped only once its centre is 60 px below the bottom edge.
                        // After all pieces are dropped the loop keeps running but has nothing to
                        // move.
                        if (p.y > sizePx.y + 60f) iter.remove()
                    }
                }
                // Writing a new time each frame changes state the Canvas reads, which forces a
                // redraw that shows the moved pieces.
                tick = ms
            }
        }
    }

    Canvas(modifier = Modifier.fillMaxSize()) {
        // The size is re-sent on every draw, so a resize is seen on the next frame. The loop then
        // uses the new height as the removal line.
        sizePx = Offset(size.width, size.height)
        // Read tick to invalidate the canvas each frame.
        @Suppress("UNUSED_EXPRESSION")
        tick
        for (p in pieces) {
            val sw = p.size
            // Approximate rotation by drawing a thin scaled rectangle.
            val rad = Math.toRadians(p.rot.toDouble()).toFloat()
            // Width swings between 0.4 and 1.0 of the side with the angle. With a side of 10 px it
            // is 4 px at 0° and 10 px at 90°, which gives a flipping look without a rotate
            // transform.
            val w = sw * (0.4f + kotlin.math.abs(kotlin.math.sin(rad)) * 0.6f)
            // The rectangle is centred on the piece's (x, y), with its height fixed at the piece's
            // size.
            drawRect(
                color = p.color,
                topLeft = Offset(p.x - w / 2f, p.y - sw / 2f),
                size = Size(w, sw)
            )
        }
    }
}

/**
 * One falling confetti rectangle. Velocities are px per ms, rotation in degrees (speed per ms).
 */
private class ConfettiPiece(
    var x: Float,
    var y: Float,
    var vx: Float,
    var vy: Float,
    var rot: Float,
    var rotSpeed: Float,
    val color: Color,
    val size: Float,
    val seed: Float,
)
