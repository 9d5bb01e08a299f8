package com.pelvevex.app.game.effects

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

import com.pelvevex.app.ui.theme.NecroBlood

/**
 * Rouge plein écran qui pulse en boucle pendant une alerte.
 *
 * Visible seulement tant que `visible` est true.
 * Couleur : NecroBlood avec un alpha de pulsation qui oscille entre 0.45 et 0.85.
 *
 * Le pulse a trois phases :
 * - **Fade in** : sur 300ms quand l'alerte commence
 * - **Pulsation continue** : alpha oscille 0.45 ↔ 0.85 de façon linéaire (500ms par sens)
 * - **Fade out** : sur 600ms quand l'alerte se termine
 *
 * C'est aussi un **vignettage** : rouge au bord, transparent au centre.
 */
@Composable
fun AlertOverlay(
    visible: Boolean,
    modifier: Modifier = Modifier
) {
    // Pulsation infinie : alpha 0.45 ↔ 0.85 sur 500 ms aller + 500 ms retour
    val transition = rememberInfiniteTransition(label = "alertPulse")
    // The transition is created outside AnimatedVisibility, so the pulse keeps running while the
    // overlay is hidden or fading.
    val pulseAlpha by transition.animateFloat(
        initialValue = 0.45f,
        targetValue = 0.85f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 500, easing = LinearEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "alphaPulse"
    )

    // On garde l'animation visible/invisible via AnimatedVisibility pour le fade in/out
    AnimatedVisibility(
        visible = visible,
        modifier = modifier,
        enter = fadeIn(animationSpec = tween(300)),
        exit = fadeOut(animationSpec = tween(600))
    ) {
        Box(modifier = Modifier.fillMaxSize()) {
            Canvas(modifier = Modifier.fillMaxSize()) {
                val w = size.width
                val h = size.height
                // The radius is based on the longer side, so corners may never reach the outer
                // stop. At 1080×2400, maxR is 2040 and the corners sit at about 1316, roughly
                // 0.645 of the radius, near the 0.35·pulseAlpha stop.
                val maxR = maxOf(w, h) * 0.85f

                // Vignettage rouge : transparent au centre → rouge sombre aux bords
                drawRect(
                    brush = Brush.radialGradient(
                        colorStops = arrayOf(
                            0.30f to Color.Transparent,
                            0.65f to NecroBlood.copy(alpha = pulseAlpha * 0.35f),
                            1.00f to NecroBlood.copy(alpha = pulseAlpha)
                        ),
                        center = Offset(w / 2f, h / 2f),
                        radius = maxR
                    ),
                    size = Size(w, h)
                )

                // Bandes rouges pleines en haut et bas (6% de la hauteur chacune)
                val bandH = h * 0.06f
                // The bands are drawn over the vignette, with alpha between about 0.25 and 0.47 as
                // the pulse moves through 0.45 to 0.85.
                drawRect(
                    color = NecroBlood.copy(alpha = pulseAlpha * 0.55f),
                    topLeft = Offset.Zero,
                    size = Size(w, bandH)
                )
                // Mirrors the top band and is anchored so its bottom edge meets the bottom of the
                // canvas.
                drawRect(
                    color = NecroBlood.copy(alpha = pulseAlpha * 0.55f),
                    topLeft = Offset(0f, h - bandH),
                    size = Size(w, bandH)
                )
            }
        }
    }
}
