/*
 * Draws the authentication screen's call-to-action button and a row made of text followed by a
 * link, both in Compose. In the button, one flag built from enabled and loading drives its scale,
 * alpha, gradient, border colour and whether it accepts clicks. A remembered interaction source
 * feeds both the clickable and the pressed-state read that makes the button shrink. The label and
 * the spinner sit in the same centred box and swap through two AnimatedVisibility blocks with
 * opposite conditions. The link row makes the whole row the click target and only recolours the
 * link text.
 */
package com.pelvevex.app.ui.screens.auth.components

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleIn
import androidx.compose.animation.scaleOut
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevex.app.ui.theme.CtaShape
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBloodDark
import com.pelvevex.app.ui.theme.NecroBloodGlow
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroDust
import com.pelvevex.app.ui.theme.NecroGrave
import com.pelvevex.app.ui.theme.NecroRust

/**
 * CTA principal de la pantalla de autenticación.
 *
 * Rellena el ancho disponible con una altura fija de 56.dp y utiliza
 * [CtaShape]. El fondo es un gradiente horizontal de tonos sangre con un
 * trazo fino; al pulsarlo se reduce ligeramente de escala.
 *
 * Cuando está deshabilitado o cargando, usa tonos apagados y atenúa el alfa
 * al 45%.
 */
@Composable
fun TacticalButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
    icon: String? = null
) {
    // Remembered so the same source survives recomposition; it must be the instance passed to
    // clickable below, or collectIsPressedAsState would never see this button's presses.
    val interactionSource = remember { MutableInteractionSource() }
    val isPressed by interactionSource.collectIsPressedAsState()
    // Loading blocks clicks even when enabled is true: enabled=true, loading=true gives false, so
    // the button gets the muted look and clickable is switched off.
    val isInteractive = enabled && !loading

    // Example: pressed while interactive gives 0.97f, so a 56.dp tall button draws about 54.3.dp
    // tall; in every other case the scale stays at 1f.
    val pressScale = if (isPressed && isInteractive) 0.97f else 1f
    val containerAlpha = if (isInteractive) 1f else 0.45f
    val borderAlpha = if (isInteractive) 0.55f else 1f

    // The interactive gradient is dark at both ends and brighter in the middle; the
    // non-interactive one swaps in grave and rust tones.
    val gradient = if (isInteractive) {
        Brush.horizontalGradient(
            listOf(NecroBloodDark, NecroBlood, NecroBloodDark)
        )
    } else {
        Brush.horizontalGradient(
            listOf(NecroGrave, NecroRust, NecroGrave)
        )
    }

    // The caller's modifier comes first, so its padding or offsets sit outside the fixed size.
    // Scale and alpha come before background and border, so they transform the drawn fill, the
    // stroke and the children, which includes the label and the spinner.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(56.dp)
            .scale(pressScale)
            .alpha(containerAlpha)
            .background(gradient, CtaShape)
            .border(
                width = 1.dp,
                color = if (isInteractive) NecroBloodGlow.copy(alpha = borderAlpha) else NecroRust,
                shape = CtaShape
            )
            .clickable(
                interactionSource = interactionSource,
                indication = ripple(
                    color = NecroBloodGlow
                ),
                enabled = isInteractive,
                role = Role.Button,
                onClick = onClick
            ),
        contentAlignment = Alignment.Center
    ) {
        // Label and spinner overlap in the centred Box, and during a loading change both run their
        // fade and scale at once, giving a cross-fade. The Box's fixed height keeps the button
        // from resizing while the content is hidden.
        AnimatedVisibility(
            visible = !loading,
            enter = fadeIn() + scaleIn(initialScale = 0.92f),
            exit = fadeOut() + scaleOut(targetScale = 0.92f)
        ) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The icon is plain text drawn in front of the label, and the 10.dp gap appears
                // only when an icon is given.
                if (icon != null) {
                    Text(
                        text = icon,
                        color = NecroBone,
                        fontSize = 16.sp
                    )
                    Spacer(Modifier.width(10.dp))
                }
                // The label is drawn at a heavy weight with wide letter spacing, in the same
                // colour as the icon.
                Text(
                    text = text,
                    color = NecroBone,
                    fontSize = 14.sp,
                    fontWeight = FontWeight.Black,
                    letterSpacing = 3.sp
                )
            }
        }

        // This block is visible exactly when the label block is hidden, so only one of the two is
        // settled on screen at any time.
        AnimatedVisibility(
            visible = loading,
            enter = fadeIn() + scaleIn(initialScale = 0.92f),
            exit = fadeOut() + scaleOut(targetScale = 0.92f)
        ) {
            TacticalSpinner(
                size = 24.dp,
                color = NecroBone,
                secondaryColor = NecroDust
            )
        }
    }
}

/**
 * Fila con un texto inicial y un enlace pulsable a continuación. El enlace
 * se muestra apagado cuando la fila está deshabilitada.
 */
@Composable
fun TacticalLinkRow(
    leadingText: String,
    linkText: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true
) {
    // The whole row, leading text included, is the click target. The ripple is unbounded, so it
    // can spread past the row's edges.
    val interactionSource = remember { MutableInteractionSource() }
    Row(
        modifier = modifier.clickable(
            interactionSource = interactionSource,
            indication = ripple(
                bounded = false,
                color = NecroBloodGlow
            ),
            enabled = enabled,
            onClick = onClick
        ),
        verticalAlignment = Alignment.CenterVertically
    ) {
        CompositionLocalProvider(LocalContentColor provides NecroDust) {
            Text(
                text = leadingText,
                color = NecroDust,
                fontSize = 13.sp
            )
            Spacer(Modifier.width(6.dp))
            // The link is the only part that changes with enabled; the leading text stays the same
            // colour either way.
            Text(
                text = linkText,
                color = if (enabled) NecroBloodGlow else NecroGrave,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 0.3.sp
            )
        }
    }
}

// Loading spinner shown inside the tactical button's AnimatedVisibility.
internal val buttonLoadingSpinner: @Composable AnimatedVisibilityScope.() -> Unit = {
    CircularProgressIndicator(
        modifier = Modifier.size(22.dp),
        color = NecroBone,
        strokeWidth = 2.4.dp)
}
