/*
 * Draws a looping busy indicator: a full ring with a quarter arc on top that turns once every 900
 * ms.
 */
package com.pelvevex.app.ui.screens.auth.components

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.Dp

/**
 * Busy indicator: a faint ring in [secondaryColor] with a turning arc in [color].
 */
@Composable
fun TacticalSpinner(size: Dp, color: Color, secondaryColor: Color, modifier: Modifier = Modifier) {
    // The angle rises linearly from 0 to 360 in 900 ms and restarts, so the arc turns at a steady
    // rate with no pause.
    val angle by rememberInfiniteTransition(label = "spinner").animateFloat(
        initialValue = 0f,
        targetValue = 360f,
        animationSpec = infiniteRepeatable(tween(900, easing = LinearEasing)),
        label = "spinner-angle",
    )
    Canvas(modifier.size(size)) {
        // The stroke width is an eighth of the smaller side, so a 40 dp spinner draws 5 dp
        // strokes.
        val stroke = Stroke(width = this.size.minDimension / 8f, cap = StrokeCap.Square)
        drawArc(secondaryColor, 0f, 360f, useCenter = false, style = stroke)
        // The 90° arc starts at angle, measured clockwise from 3 o'clock. It is drawn after the
        // ring so it sits on top.
        drawArc(color, angle, 90f, useCenter = false, style = stroke)
    }
}
