/*
 * Draws an animated replay of a zombie siege on a Compose Canvas, repainted every frame from a
 * millisecond clock. ReplayCanvas advances that clock from the frame loop, and drawScene paints
 * layers back to front: background, grid, fog, HQ, walls, turrets, zombies, event flashes, then a
 * text overlay. Zombie positions and effects come from the state's current tick, events and horde
 * counts, while the clock only drives pulsing and sprite animation. Every step draws with one
 * shared Paint, so settings left by one step carry into the next, which is why shaders are cleared
 * and text alignment is restored after use.
 */
package com.pelvevex.app.game.replay

import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.Typeface
import androidx.compose.foundation.Canvas
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import com.pelvevex.app.sprites.CombatEffects
import com.pelvevex.app.sprites.SpritePalette
import com.pelvevex.app.sprites.ZombieSprites
import com.pelvevex.app.ui.theme.NecroBlackDeep
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBloodDark
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroCarbon
import kotlin.math.sin

/**
 * One Paint is reused for every frame and every helper, so style, colour, shader, text size and
 * alignment persist between calls and between frames.
 */
private val scratchPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
    isFilterBitmap = false
    isDither = true
}

@Composable
fun ReplayCanvas(state: ReplayUiState, modifier: Modifier = Modifier) {
    // Milliseconds elapsed since the frame loop started, held as a primitive long state so each
    // per-frame write needs no boxing.
    val nowMsState = remember { mutableLongStateOf(0L) }
    // Keyed on Unit, the loop starts once when the composable enters composition and is cancelled
    // when it leaves; withFrameNanos suspends until the next frame, e.g. a 16_666_667 ns
    // difference becomes 16 ms.
    LaunchedEffect(Unit) {
        val start = System.nanoTime()
        while (true) {
            withFrameNanos { frameNanos ->
                nowMsState.longValue = (frameNanos - start) / 1_000_000L
            }
        }
    }

    Canvas(modifier = modifier) {
        // Reading the state here, inside the draw lambda, invalidates only the draw phase, so each
        // frame redraws without recomposing.
        drawScene(state, nowMsState.longValue)
    }
}

private fun DrawScope.drawScene(
    state: ReplayUiState,
    nowMs: Long,
) {
    val w = size.width
    val h = size.height
    // The native android.graphics.Canvas is needed because every step draws with an
    // android.graphics.Paint.
    val canvas = drawContext.canvas.nativeCanvas
    val paint = scratchPaint

    // ── Background gradient ──────────────────────────────────────────
    paint.shader = RadialGradient(
        w * 0.7f, h * 0.5f, w * 0.6f,
        intArrayOf(NecroCarbon.toArgb(), NecroBlackDeep.toArgb()),
        floatArrayOf(0f, 1f),
        Shader.TileMode.CLAMP,
    )
    paint.style = Paint.Style.FILL
    canvas.drawRect(0f, 0f, w, h, paint)
    paint.shader = null

    // ── Terrain grid ─────────────────────────────────────────────────
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 0.5f
    // ARGB colour with a low alpha byte, so the grid stays faint over the gradient.
    paint.color = 0x26453C38
    val spacing = 30f
    var x = 0f
    // Lines start at 0 and repeat every 30 px while below the edge, e.g. a width of 100 gives
    // lines at 0, 30, 60 and 90.
    while (x < w) { canvas.drawLine(x, 0f, x, h, paint); x += spacing }
    var y = 0f
    while (y < h) { canvas.drawLine(0f, y, w, y, paint); y += spacing }

    // ── Fog ──────────────────────────────────────────────────────────
    paint.style = Paint.Style.FILL
    // Transparent at the centre, darkening to mostly opaque black at 0.7 of the width and clamped
    // beyond, so corners are darkest.
    paint.shader = RadialGradient(
        w * 0.5f, h * 0.5f, w * 0.7f,
        intArrayOf(0x00000000, 0xB3000000.toInt()),
        floatArrayOf(0f, 1f),
        Shader.TileMode.CLAMP,
    )
    canvas.drawRect(0f, 0f, w, h, paint)
    paint.shader = null

    // ── HQ corps ─────────────────────────────────────────────────────
    val hqX = w * 0.78f
    val hqY = h * 0.55f
    // Walls, turrets, zombie paths and event effects are all placed relative to this HQ centre.
    drawHqPlaceholder(canvas, paint, hqX, hqY, nowMs)

    // ── Walls ────────────────────────────────────────────────────────
    for (i in -2..2) {
        // Five blocks 32 px apart, centred vertically on the HQ and 60 px to its left.
        drawWallPlaceholder(canvas, paint, hqX - 60f, hqY + i * 32f)
    }

    // ── Turrets ──────────────────────────────────────────────────────
    drawTurretPlaceholder(canvas, paint, hqX - 30f, hqY - 60f, nowMs)
    // The muzzle flashes drawn for Kill events use these same two turret positions.
    drawTurretPlaceholder(canvas, paint, hqX - 30f, hqY + 60f, nowMs)

    // ── Zombies ──────────────────────────────────────────────────────
    drawZombies(canvas, state, hqX, hqY, w, h, nowMs)

    // ── Event effects ────────────────────────────────────────────────
    drawEventEffects(canvas, paint, state, hqX, hqY, w, h, nowMs)

    // ── Overlay (tick, legend) ───────────────────────────────────────
    paint.color = 0x99000000.toInt()
    canvas.drawRect(8f, 8f, 138f, 38f, paint)
    paint.color = 0xFFFFFFFF.toInt()
    paint.textSize = 11f
    paint.isAntiAlias = true
    paint.typeface = Typeface.MONOSPACE
    // The current tick is padded to two digits, e.g. 7 shows as "07"; maxTicks is not padded.
    canvas.drawText(
        "TICK ${state.currentTick.toString().padStart(2, '0')} / ${state.maxTicks}",
        14f, 22f, paint,
    )
    paint.color = NecroBlood.toArgb()
    canvas.drawText(
        "Zombies actifs : ${state.activeZombies}",
        14f, 34f, paint,
    )
}

/**
 * Shares out roughly 15 sprites across the horde types in proportion to their counts, giving each
 * type at least one. Ids are numbered in horde iteration order from 1, and those ids are what Kill
 * events are matched against.
 */
private fun drawZombies(
    canvas: android.graphics.Canvas,
    state: ReplayUiState,
    hqX: Float, hqY: Float, w: Float, h: Float,
    nowMs: Long,
) {
    val currentTick = state.currentTick
    val interpolated = state.tickProgress
    // Forced to at least 1 so an empty horde cannot cause a division by zero below.
    val hordeTotal = state.totalZombies.coerceAtLeast(1)
    val maxVisible = 15
    val rendered = minOf(maxVisible, hordeTotal)

    var idCounter = 0
    for ((type, count) in state.horde) {
        // E.g. with 40 zombies: a type of 8 gets 15*8/40 = 3 sprites, while a type of 1 rounds to
        // 0 and is raised to 1, so the total can go over 15.
        val visibleThis = minOf(count, maxOf(1, (rendered.toFloat() * count / hordeTotal).toInt()))
        repeat(visibleThis) { idx ->
            // The sprite index is 0-based while zombie ids in events are 1-based.
            val spriteIndex = idCounter
            val id = ++idCounter
            // A zombie counts as dead only once its kill tick has been reached, which lets the
            // replay scrub back and forth.
            val killed = state.events.any { it is ReplayEvent.Kill && it.zombieId == id && it.tick <= currentTick }

            if (killed) {
                // Takes the first Kill listed for this id; one is sure to exist because the check
                // above found a match.
                val killEvent = state.events.first { it is ReplayEvent.Kill && it.zombieId == id } as ReplayEvent.Kill
                val destroyedAt = killEvent.tick
                // The corpse lies where the walk would be at its kill tick, e.g. tick 15 gives
                // 0.5, halfway from x = 30 to hqX - 70.
                val deathT = (destroyedAt / 30f).coerceIn(0f, 1f)
                val px = 30f + deathT * (hqX - 100f)
                // Spreads the sprites of one type over a 100 px band centred 80 px above the HQ,
                // e.g. three sprites sit at -50, 0 and +50; a lone sprite sits at -50.
                val py = hqY - 80f + (idx.toFloat() / maxOf(1, visibleThis - 1) - 0.5f) * 100f
                ZombieSprites.draw(canvas, type, px, py, size = 26f, time = nowMs, frame = spriteIndex, isDead = true)
            } else {
                // Adds the fractional tick progress for smooth motion and a 0.1-tick stagger per
                // sprite; from tick 30 on, walkT clamps to 1 and zombies stop at hqX - 70.
                val t = (currentTick + interpolated + idx * 0.1f) / 30f
                val walkT = minOf(1f, t)
                val px = 30f + walkT * (hqX - 100f)
                val py = hqY - 80f + (idx.toFloat() / maxOf(1, visibleThis - 1) - 0.5f) * 100f
                ZombieSprites.draw(canvas, type, px, py, size = 26f, time = nowMs, frame = spriteIndex, isDead = false)
            }
        }
    }
}

/**
 * Each event's age is the current tick minus its own tick, so future events have negative ages and
 * fail every range check.
 */
private fun drawEventEffects(
    canvas: android.graphics.Canvas,
    paint: Paint,
    state: ReplayUiState,
    hqX: Float, hqY: Float, w: Float, h: Float,
    nowMs: Long,
) {
    val currentTick = state.currentTick
    state.events.forEach { event ->
        val age = currentTick - event.tick
        when (event) {
            is ReplayEvent.Kill -> {
                if (age == 0) {
                    // The sine keeps the flash between 0.7 and 1.0 of 12 px, so about 8.4 to 12.
                    val flashSize = (0.85f + 0.15f * sin((nowMs % 1000) * 0.06f)) * 12f
                    // An angle of PI aims both flashes left, toward the approaching horde.
                    CombatEffects.drawMuzzleFlash(canvas, hqX - 30f, hqY - 60f, Math.PI.toFloat(), flashSize)
                    CombatEffects.drawMuzzleFlash(canvas, hqX - 30f, hqY + 60f, Math.PI.toFloat(), flashSize)
                    CombatEffects.drawBloodSplat(canvas, hqX - 100f, hqY, 20f, 100)
                }
            }
            is ReplayEvent.WallBreak -> {
                if (age in 0..2) {
                    // Shown for three ticks, with an animation time of 0, 200 and then 400 ms.
                    CombatEffects.drawExplosion(canvas, hqX - 60f, hqY, 40f, (age * 200L).coerceAtMost(600))
                }
            }
            is ReplayEvent.HqHit -> {
                if (age in 0..2) {
                    // The red full-screen tint fades over ages 0, 1 and 2 with alpha 127, 76 and
                    // 25.
                    val alpha = ((0.5f - age * 0.2f).coerceAtLeast(0f) * 255).toInt()
                    paint.color = (alpha.shl(24)) or 0x00A81E1E
                    paint.style = Paint.Style.FILL
                    canvas.drawRect(0f, 0f, w, h, paint)
                }
            }
            else -> {}
        }
    }
}

/**
 * Builds the HQ from an 80 px outer square and a 64 px inner square, a pulsing red glow, a dark
 * banner strip along the top and a centred label.
 */
private fun drawHqPlaceholder(canvas: android.graphics.Canvas, paint: Paint, cx: Float, cy: Float, nowMs: Long) {
    paint.style = Paint.Style.FILL
    paint.color = SpritePalette.STONE_DARK
    canvas.drawRect(cx - 40f, cy - 40f, cx + 40f, cy + 40f, paint)
    paint.color = SpritePalette.STONE_1
    canvas.drawRect(cx - 32f, cy - 32f, cx + 32f, cy + 32f, paint)
    // Keeps the glow alpha between 0.2 and 1.0, with a period of about 2.1 s (2π / 0.003 ms).
    val pulse = 0.6f + 0.4f * sin(nowMs * 0.003f)
    paint.shader = RadialGradient(cx, cy - 10f, 25f,
        intArrayOf((pulse * 255).toInt().shl(24) or 0xA81E1E, 0x00A81E1E),
        floatArrayOf(0f, 1f), Shader.TileMode.CLAMP)
    canvas.drawCircle(cx, cy - 10f, 25f, paint)
    // Cleared so the later fills use the plain colour instead of this gradient.
    paint.shader = null
    paint.color = NecroBloodDark.toArgb()
    canvas.drawRect(cx - 40f, cy - 45f, cx + 40f, cy - 38f, paint)
    paint.color = NecroBone.toArgb()
    paint.textSize = 12f
    paint.textAlign = Paint.Align.CENTER
    canvas.drawText("HQ", cx, cy + 4f, paint)
    // Put back to LEFT because the overlay text drawn later with the same Paint is left-aligned
    // from x = 14.
    paint.textAlign = Paint.Align.LEFT
}

/**
 * A 44 by 24 px block with a 3 px lighter strip at the top and a 1 px dark outline.
 */
private fun drawWallPlaceholder(canvas: android.graphics.Canvas, paint: Paint, cx: Float, cy: Float) {
    paint.style = Paint.Style.FILL
    paint.color = SpritePalette.STONE_1
    canvas.drawRect(cx - 22f, cy - 12f, cx + 22f, cy + 12f, paint)
    paint.color = SpritePalette.STONE_3
    canvas.drawRect(cx - 22f, cy - 12f, cx + 22f, cy - 9f, paint)
    paint.color = SpritePalette.STONE_DARK
    paint.style = Paint.Style.STROKE
    paint.strokeWidth = 1f
    canvas.drawRect(cx - 22f, cy - 12f, cx + 22f, cy + 12f, paint)
    // Switched back to FILL so later fills on the shared Paint are not drawn as outlines.
    paint.style = Paint.Style.FILL
}

private fun drawTurretPlaceholder(canvas: android.graphics.Canvas, paint: Paint, cx: Float, cy: Float, nowMs: Long) {
    paint.style = Paint.Style.FILL
    paint.color = SpritePalette.METAL_1
    canvas.drawCircle(cx, cy, 20f, paint)
    paint.color = SpritePalette.METAL_3
    canvas.drawRect(cx - 28f, cy - 3f, cx, cy + 3f, paint)
    // The centre light's alpha swings from 0 to 255 with a period of about 0.79 s (2π / 0.008 ms),
    // on a red colour.
    val pulse = 0.5f + 0.5f * sin(nowMs * 0.008f)
    paint.color = (pulse * 255).toInt().shl(24) or 0x00FF3030
    canvas.drawCircle(cx, cy, 4f, paint)
}
