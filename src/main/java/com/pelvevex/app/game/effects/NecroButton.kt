package com.pelvevex.app.game.effects

import androidx.compose.animation.core.Spring
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.spring
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Color
import com.pelvevex.app.audio.AudioController

/**
 * One-shot tap affordance: a slight scale-down on press, a haptic
 * tick, optional UI click SFX, and a ripple.
 */
@Composable
fun Modifier.necroClickable(
    controller: HapticController? = null,
    rippleColor: Color = Color.Unspecified,
    enabled: Boolean = true,
    clickSound: Boolean = true,
    onClick: () -> Unit,
): Modifier {
    // Looked up once with no key. If no AudioController exists at first composition, this modifier
    // stays silent even if one appears later.
    val audio = remember { AudioController.getOrNull() }
    val interactionSource = remember { MutableInteractionSource() }
    // The same source feeds clickable, so the scale and the ripple follow the same press.
    val isPressed by interactionSource.collectIsPressedAsState()
    // Shrinks to 96% while pressed; the bouncy, stiff spring gives a quick overshoot on release.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1f,
        animationSpec = spring(dampingRatio = Spring.DampingRatioMediumBouncy, stiffness = Spring.StiffnessHigh),
        label = "tapScale",
    )

    return this
        .scale(scale)
        .clickable(
            interactionSource = interactionSource,
            indication = ripple(color = rippleColor),
            enabled = enabled,
            onClick = remember(controller, clickSound, audio, onClick) {
                {
                    // Feedback runs before onClick, so it fires even if onClick throws.
                    controller?.feedback(HapticType.TICK)
                    if (clickSound) audio?.click()
                    onClick()
                }
            },
        )
}
