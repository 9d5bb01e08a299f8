package com.pelvevex.app.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevex.app.game.effects.AnimatedResourceCell
import com.pelvevex.app.ui.theme.NecroBlack
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroDust
import com.pelvevex.app.ui.theme.NecroRust
import com.pelvevex.app.ui.theme.NecroSuccess
import com.pelvevex.app.ui.theme.NecroYellow
import com.pelvevex.app.ui.theme.PelvevexColors

@Composable
private fun NecroHeader(
    nightNumber: Int,
    countdownText: String,
    countdownProgress: Float,
    urgency: GameViewModel.NightUrgency,
    hqCount: Int,
    wood: Int,
    metal: Int,
    stone: Int,
    food: Int,
    onClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(NecroBlack)
            .border(0.5.dp, SolidColor(NecroRust.copy(alpha = 0.4f)), RoundedCornerShape(0.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top row: night / countdown / HQ
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Night number (left)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.width(56.dp)
            ) {
                Text(
                    "NUIT",
                    color = NecroDust,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    nightNumber.toString(),
                    color = NecroYellow,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Countdown (center)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier.weight(1f)
            ) {
                // The sweep is 360 times progress, so progress is read as a 0-to-1 fraction. For
                // example, 0.25 draws a 90 degree quarter arc.
                CountdownRing(
                    progress = countdownProgress,
                    urgency = urgency,
                    modifier = Modifier
                        .size(40.dp)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // Unlike countdownColor, this falls back to else, so SAFE and any new urgency
                    // value read "PROCHAINE NUIT".
                    Text(
                        when (urgency) {
                            GameViewModel.NightUrgency.IMMINENT -> "NUIT IMMINENTE"
                            GameViewModel.NightUrgency.ACTIVE -> "NUIT EN COURS"
                            else -> "PROCHAINE NUIT"
                        },
                        color = NecroDust,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        countdownText,
                        color = countdownColor(urgency),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // HQ count (right)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
                modifier = Modifier.width(56.dp)
            ) {
                Text("HQ", color = NecroDust, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                Text(
                    hqCount.toString(),
                    color = NecroBlood,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // This button only forwards the caller's onClick. The header does nothing else on a
            // tap.
            IconButton(
                onClick = onClick,
                modifier = Modifier
                    .size(40.dp)
                    .border(0.5.dp, NecroRust, androidx.compose.foundation.shape.RoundedCornerShape(2.dp))
            ) {
                Text("◇", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Bottom row: resources
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .background(PelvevexColors.carbon, RoundedCornerShape(4.dp))
                .padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start
        ) {
            // All four cells take weight 1, so they split the row equally. The 1dp rules between
            // them are unweighted and come out of the width first.
            AnimatedResourceCell("BOIS", wood, Color(0xFFA07A4F), Modifier.weight(1f))
            VerticalRule()
            AnimatedResourceCell("METAL", metal, Color(0xFF9AA0AA), Modifier.weight(1f))
            VerticalRule()
            AnimatedResourceCell("PIERRE", stone, Color(0xFF74747A), Modifier.weight(1f))
            VerticalRule()
            AnimatedResourceCell("BOUFFE", food, NecroSuccess, Modifier.weight(1f))
        }
    }
}

/**
 * This is a fixed 1dp by 18dp divider, drawn faint so it does not compete with the resource
 * values.
 */
@Composable
private fun VerticalRule() {
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(18.dp)
            .background(NecroRust.copy(alpha = 0.3f))
    )
}

@Composable
private fun CountdownRing(
    progress: Float,
    urgency: GameViewModel.NightUrgency,
    modifier: Modifier = Modifier
) {
    val color = countdownColor(urgency)
    // A start angle of -90 degrees puts zero at twelve o'clock, with the arc running clockwise
    // from there.
    androidx.compose.foundation.Canvas(modifier = modifier) {
        val strokeWidth = 4.dp.toPx()
        // Half the stroke width is inset because a stroke is centred on the arc's path; without it
        // the outer half would be clipped. At 40dp with a 4dp stroke, the inset is 2dp and the
        // diameter is 36dp.
        val inset = strokeWidth / 2
        // Uses the shorter side so the ring stays circular if the canvas is not square.
        val diameter = size.minDimension - strokeWidth

        // Background ring
        drawArc(
            color = NecroRust.copy(alpha = 0.3f),
            startAngle = -90f,
            sweepAngle = 360f,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = Size(diameter, diameter),
            style = androidx.compose.ui.graphics.drawscope.Stroke(strokeWidth, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        )

        // Progress arc
        drawArc(
            color = color,
            startAngle = -90f,
            sweepAngle = 360f * progress,
            useCenter = false,
            topLeft = Offset(inset, inset),
            size = Size(diameter, diameter),
            style = androidx.compose.ui.graphics.drawscope.Stroke(strokeWidth, cap = androidx.compose.ui.graphics.StrokeCap.Round)
        )
    }
}

/**
 * This has no else branch, so adding a NightUrgency value fails to compile here until it gets a
 * colour. The ring and the countdown text both use this function, which keeps them the same
 * colour.
 */
private fun countdownColor(urgency: GameViewModel.NightUrgency): Color = when (urgency) {
    GameViewModel.NightUrgency.IMMINENT -> NecroBlood
    GameViewModel.NightUrgency.ACTIVE -> NecroYellow
    GameViewModel.NightUrgency.SAFE  -> NecroSuccess
}
