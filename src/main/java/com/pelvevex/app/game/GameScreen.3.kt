package com.pelvevex.app.game

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevex.app.ui.theme.necroBlood
import com.pelvevex.app.ui.theme.necroDust
import com.pelvevex.app.ui.theme.necroOrange
import com.pelvevex.app.ui.theme.necroRust
import com.pelvevex.app.ui.theme.necroYellow

/**
 * The small bold label sits above the larger value, both centred in one column.
 */
@Composable
private fun ResourceCell(
    label: String,
    value: Int,
    valueColor: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            label,
            color = necroDust,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            formatNumber(value),
            color = valueColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

@Composable
private fun VerticalRule() {
    // The thin, semi-transparent divider is sized to about the height of a ResourceCell.
    Spacer(
        modifier = Modifier
            .width(1.dp)
            .height(28.dp)
            .background(necroRust.copy(alpha = 0.4f))
    )
}

@Composable
private fun CountdownRing(
    progress: Float,
    urgency: GameViewModel.NightUrgency,
    modifier: Modifier = Modifier
) {
    val targetColor = countdownColor(urgency)
    // The colour fades over 400 ms towards the target, so an urgency change shifts the ring
    // gradually instead of jumping.
    val ringColor by animateColorAsState(
        targetValue = targetColor,
        animationSpec = tween(400),
        label = "countdownColor"
    )

    // Both rings fill the same box, and the later child draws on top. The full background ring
    // must stay first so the progress arc covers it. Progress outside 0..1 is clamped, so the arc
    // never overdraws or goes negative.
    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Trilha de fundo, sempre cheia
        CircularProgressIndicator(
            progress = { 1f },
            modifier = Modifier.fillMaxSize(),
            color = necroRust.copy(alpha = 0.5f),
            strokeWidth = 3.dp,
            trackColor = Color.Transparent
        )
        // Arco de progresso, na cor da urgência
        CircularProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxSize(),
            color = ringColor,
            strokeWidth = 3.dp,
            trackColor = Color.Transparent
        )
    }
}

/**
 * IMMINENT and ACTIVE share the blood colour and SOON is orange. Every other urgency, including
 * any value added later, falls through to yellow.
 */
private fun countdownColor(urgency: GameViewModel.NightUrgency): Color =
    when (urgency) {
        GameViewModel.NightUrgency.IMMINENT,
        GameViewModel.NightUrgency.ACTIVE    -> necroBlood
        GameViewModel.NightUrgency.SOON      -> necroOrange
        else                                 -> necroYellow
    }
