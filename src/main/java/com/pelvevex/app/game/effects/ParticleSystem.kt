/*
 * A frame loop in LaunchedEffect updates one remembered pool each frame. It adds ambient particles
 * at the controller's rate, spawns blood bursts taken through consumeBurst, and moves and ages the
 * live particles. The Canvas records its size for spawning and reads tick so it redraws every
 * frame. Each live particle is drawn by its type and faded near the end of its life. The loop
 * restarts when the controller changes.
 */
package com.pelvevex.app.game.effects

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroDust
import com.pelvevex.app.ui.theme.NecroOrange
import kotlin.random.Random

/**
 * Draws the controller's ambient particles at its density, plus the bursts it hands out, from one
 * [ParticlePool] advanced once per frame.
 */
@Composable
fun ParticleSystem(
    controller: ParticleSystemController,
    modifier: Modifier = Modifier,
) {
    val pool = remember { ParticlePool() }
    val rng = remember { Random(System.nanoTime()) }
    // Written by the Canvas while it draws; spawning waits for it.
    var sizePx by remember { mutableStateOf(Offset.Zero) }
    // This holds the time of the last frame in milliseconds; changing it makes the Canvas redraw.
    var tick by remember { mutableStateOf(0L) }

    LaunchedEffect(controller) {
        var lastMs = 0L
        // Fractional particles carry over between frames, so low rates still spawn.
        var ambientDue = 0f
        while (true) {
            withFrameNanos { now ->
                val ms = now / 1_000_000
                // Gaps are capped at 64 ms so a stall does not make particles jump.
                val dt = if (lastMs == 0L) 16L else (ms - lastMs).coerceIn(0L, 64L)
                lastMs = ms
                val w = sizePx.x
                val h = sizePx.y
                // Until the first draw the size is zero, so nothing spawns, ages or builds up in
                // ambientDue.
                if (w > 0f && h > 0f) {
                    if (controller.type != ParticleType.NONE) {
                        // For example, at 3 per second with 16 ms frames, about 0.048 is added per
                        // frame, which spawns one particle roughly every 21 frames.
                        ambientDue += controller.density.perSecond * dt / 1000f
                        while (ambientDue >= 1f) {
                            pool.spawn(controller.type, w, h, rng)
                            ambientDue -= 1f
                        }
                    }
                    // Bursts are always blood and still spawn when the ambient type is NONE.
                    repeat(controller.consumeBurst()) { pool.spawn(ParticleType.BLOOD, w, h, rng) }
                    for (p in pool.pool) {
                        if (!p.alive) continue
                        p.ageMs += dt
                        // Velocities are in pixels per millisecond, so movement scales with the
                        // clamped frame gap.
                        p.x += p.vx * dt
                        p.y += p.vy * dt
                        // A dead particle stays in the pool, but the loops skip it.
                        if (p.ageMs >= p.lifetimeMs) p.alive = false
                    }
                }
                tick = ms
            }
        }
    }

    Canvas(modifier = modifier.fillMaxSize()) {
        sizePx = Offset(size.width, size.height)
        // Read tick to redraw every frame.
        @Suppress("UNUSED_EXPRESSION")
        tick
        for (p in pool.pool) {
            if (!p.alive) continue
            // Fades out over the last third of its life.
            val life = 1f - p.ageMs.toFloat() / p.lifetimeMs
            // For example, 20% of life left gives a fade of 0.6. Anything with a third or more of
            // its life left is fully opaque.
            val fade = (life * 3f).coerceIn(0f, 1f)
            when (p.type) {
                ParticleType.EMBER ->
                    drawCircle(NecroOrange.copy(alpha = 0.8f * fade), p.size, Offset(p.x, p.y))
                ParticleType.FOG ->
                    drawCircle(NecroDust.copy(alpha = 0.06f * fade), p.size, Offset(p.x, p.y))
                ParticleType.RAIN ->
                    drawLine(
                        NecroDust.copy(alpha = 0.5f * fade),
                        Offset(p.x, p.y), Offset(p.x + p.vx * 20f, p.y + p.vy * 20f), p.size,
                    )
                ParticleType.BLOOD ->
                    drawCircle(NecroBlood.copy(alpha = fade), p.size, Offset(p.x, p.y))
                ParticleType.SNOW ->
                    drawCircle(NecroBone.copy(alpha = 0.8f * fade), p.size, Offset(p.x, p.y))
                ParticleType.NONE -> Unit
            }
        }
    }
}
