package com.pelvevex.app.game.effects

import android.os.SystemClock
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.drawText
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.runtime.withFrameNanos

/** Per-event lifetime, in ms. */
private const val LIFETIME_MS = 1_500L

/** Cap on simultaneous on-screen numbers. */
private const val MAX_LIVE = 8

/** Float upward distance, in dp. */
private const val TRAVEL_DP = 60f

/** Outline stroke, 2px wide. */
@Suppress("unused")
private val DefaultStroke = Stroke(width = 2f)

/**
 * Subscribes to [controller] and renders every emitted number as a short-lived
 * Canvas-drawn text label. Position is interpreted in this Composable's local
 * coordinates. Numbers fade in fast, scale-bounce, hold, then fade out — a
 * 10 / 60 / 30% split.
 */
@Composable
fun FloatingNumbersOverlay(
    controller: FloatingNumbersController,
    modifier: Modifier = Modifier,
) {
    val density = LocalDensity.current
    val travelPx = remember(density) { with(density) { TRAVEL_DP.dp.toPx() } }
    val measurer = rememberTextMeasurer()

    val live = remember { mutableStateListOf<FloatingNumbersController.Emission>() }
    // Single per-frame clock; reading it from the Canvas makes it redraw every frame.
    var now by remember { mutableStateOf(SystemClock.elapsedRealtime()) }

    // Per-frame clock + cull loop. withFrameNanos resumes once per rendered
    // frame in step with the display.
    LaunchedEffect(Unit) {
        while (true) {
            // The frame time only triggers redraws; ages are measured against elapsedRealtime, not
            // this value.
            withFrameNanos { now = it / 1_000_000L }
            val cutoff = SystemClock.elapsedRealtime() - LIFETIME_MS
            // Only the head is checked because emissions are appended in arrival order, so the
            // oldest sits first; id / 1_000_000 is read as its time in ms on the elapsedRealtime
            // clock.
            if (live.isNotEmpty() && live.first().id / 1_000_000L < cutoff) {
                live.removeAll { it.id / 1_000_000L < cutoff }
            }
        }
    }

    LaunchedEffect(controller) {
        controller.events.collect { emission ->
            if (live.size >= MAX_LIVE) live.removeAt(0)
            live.add(emission)
        }
    }

    Box(modifier.fillMaxSize()) {
        Canvas(modifier = Modifier.fillMaxSize()) {
            // Subscribes this draw pass to the per-frame clock.
            @Suppress("UNUSED_VARIABLE")
            val frameTick = now
            val nowMs = SystemClock.elapsedRealtime()
            for (e in live) {
                // Age as a fraction of LIFETIME_MS, e.g. 750 ms old gives t = 0.5; clamped so a
                // future timestamp reads as 0.
                val t = ((nowMs - e.id / 1_000_000L).toFloat() / LIFETIME_MS).coerceIn(0f, 1f)
                if (t >= 1f) continue

                // Phase envelopes.
                val opacity = when {
                    // Ramps 0 to 1 over the first 150 ms; the fade-out branch reaches 0.5 at t =
                    // 0.85.
                    t < 0.10f -> t / 0.10f
                    t < 0.70f -> 1f
                    else      -> 1f - (t - 0.70f) / 0.30f
                }.coerceIn(0f, 1f)

                val sizeMul = when {
                    // Grows 0.5 to 1.2 by t = 0.25, then eases back to exactly 1.0 at t = 0.6, so
                    // the branches meet without a jump.
                    t < 0.25f -> 0.5f + (t / 0.25f) * 0.7f
                    t < 0.60f -> 1.2f - ((t - 0.25f) / 0.35f) * 0.2f
                    else      -> 1f
                }

                // Approximates easeOutExpo with a cubic-bezier evaluator.
                val p = cubicBezier(t, 0.16f, 1f, 0.3f, 1f)
                // Negative y moves up; near t = 1 the label sits the full TRAVEL_DP above its
                // origin.
                val dyPx = -travelPx * p

                val baseSize = 16f * sizeMul
                val baseStyle = TextStyle(
                    color = e.color.copy(alpha = opacity),
                    fontSize = baseSize.sp,
                    fontWeight = FontWeight.Black,
                )
                val layout = measurer.measure(e.text, baseStyle)
                // Offsets by half the measured size so (x, y) is the label's centre.
                val tlX = e.x - layout.size.width / 2f
                val tlY = e.y + dyPx - layout.size.height / 2f

                // Hard black shadow underneath — pre-render the SAME string
                // with a solid black fill, then translate it across 4
                // offsets (cardinal ±1.5px) before drawing the colored
                // version on top.
                // We bake the swept alpha into the fill rather than animating it.
                val shadowStyle = TextStyle(
                    color = Color.Black.copy(alpha = opacity * 0.85f),
                    fontSize = baseSize.sp,
                    fontWeight = FontWeight.Black,
                )
                // Same size and weight as the label, so the shadow layout has identical bounds and
                // the offsets line up.
                val shadow = measurer.measure(e.text, shadowStyle)

                translate(tlX, tlY) {
                    // 4 cardinal offsets at ±1.5px each axis.
                    for ((dx, dy) in listOf(
                        -1.5f to 0f,
                        1.5f to 0f,
                        0f to -1.5f,
                        0f to 1.5f,
                    )) {
                        translate(dx, dy) { drawText(shadow) }
                    }
                    // Drawn last so the coloured text covers the shadow.
                    drawText(layout)
                }
            }
        }
    }
}

/**
 * Hand-rolled cubic Bezier — accurate enough for our animation. Finds u such
 * that bezierX(u) ≈ t via Newton iterations, then evaluates bezierY(u).
 * p1 / p2 are the (x, y) control points (the start/end points are fixed at 0,0
 * and 1,1).
 */
private fun cubicBezier(t: Float, p1x: Float, p1y: Float, p2x: Float, p2y: Float): Float {
    if (t <= 0f) return 0f
    if (t >= 1f) return 1f
    var u = t
    repeat(6) {
        val xu = bezierAxis(u, p1x, p2x)
        val dx = bezierDerivative(u, p1x, p2x)
        val err = xu - t
        // Skips the step when the slope is zero, avoiding a division by zero.
        if (dx != 0f) u -= err / dx
    }
    // Newton can overshoot the unit range, so u is clamped first.
    return bezierAxis(u.coerceIn(0f, 1f), p1y, p2y)
}

private fun bezierAxis(u: Float, c1: Float, c2: Float): Float {
    val oneMinusU = 1f - u
    // Cubic Bezier with end points 0 and 1; the first end point's term is zero and omitted.
    return 3f * oneMinusU * oneMinusU * u * c1 + 3f * oneMinusU * u * u * c2 + u * u * u
}

private fun bezierDerivative(u: Float, c1: Float, c2: Float): Float {
    val oneMinusU = 1f - u
    return 3f * oneMinusU * oneMinusU * c1 + 6f * oneMinusU * u * (c2 - c1) + 3f * u * u * (1f - c2)
}
