package com.pelvevex.app.ui.screens

import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevex.app.api.ApiClient
import com.pelvevex.app.api.model.Result
import com.pelvevex.app.ui.theme.NecroBlack
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroCarbon
import com.pelvevex.app.ui.theme.NecroRust
import com.pelvevex.app.ui.theme.PelvevexTheme
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.delay

// Durée minimale du splash avant la vérification de session.
private const val SPLASH_DURATION_MS = 1800L

/**
 * Écran splash conforme à la charte "Nécropolis".
 *
 * Caractéristiques :
 * - Fond avec dégradé radial de `NecroCarbon` vers `NecroBlack` (vignette sombre).
 * - Logo bouclier/crâne gravé en Compose `Canvas` (pas d'image bitmap).
 * - Nom de l'app en typographie massive (`NecroBone` + accent `NecroBlood`).
 * - LinearProgressIndicator chitineux en bas, atteste d'une charge du "sanctuaire".
 * - Léger effet de scintillement (alpha qui pulse), inspiré des feux de torche.
 *
 * Le splash reste affiché au moins 1,8 s, puis la session est vérifiée.
 *
 * @param onSplashFinish callback appelé dès que le splash est terminé.
 *   Reçoit le résultat de la vérification d'authentification :
 *   - `true`  → l'utilisateur a une session valide → afficher l'accueil.
 *   - `false` → pas de session valide → afficher les écrans de connexion / création.
 */
@Composable
fun SplashScreen(onSplashFinish: (isAuthenticated: Boolean) -> Unit) {
    // ── Animation de scintillement ──────────────────────────────────────────
    val infiniteTransition = rememberInfiniteTransition(label = "splash-flicker")
    val flicker by infiniteTransition.animateFloat(
        initialValue = 0.0f,
        targetValue = 1.0f,
        animationSpec = infiniteRepeatable(
            animation = tween(durationMillis = 2000, easing = LinearEasing),
            repeatMode = RepeatMode.Restart,
        ),
        label = "flicker-phase",
    )

    // derivedStateOf reads the animated state directly, which is why remember needs no key to
    // follow the animation.
    val flickerAlpha by remember {
        derivedStateOf {
            // Une torche qui vacille : alpha oscille entre 0,5 et 1,0
            val raw = flicker
            // Over each 2000 ms cycle, alpha rises from 0.5 to about 0.72 during the first 900 ms.
            // It jumps to 1.0 between 0.45 and 0.47 and dips to 0.735–0.75 between 0.47 and 0.5.
            // It then stays at 1.0 for the last 1000 ms, and Restart snaps it back to 0.5.
            val scintillement = if (raw < 0.45f || (raw in 0.47f..0.5f)) raw * 0.5f + 0.5f else 1.0f
            // The formula already stays within 0.5..1.0, so this clamp never changes the value.
            scintillement.coerceIn(0f, 1f)
        }
    }

    // ── Vérification de l'authentification ─────────────────────────────────
    // - Le splash reste affiché au minimum `SPLASH_DURATION_MS` pour le branding.
    // - La session est ensuite validée auprès du backend.
    // - Si le token est invalide, `isAuthenticated = false` → écrans de connexion.
    LaunchedEffect(Unit) {
        // Attendre la durée minimale du splash
        delay(SPLASH_DURATION_MS)

        // Vérifier la session avec le backend
        val isAuthenticated = try {
            val authRepository = ApiClient.authRepository
            // Without a locally known user, no server call is made and the result is false.
            if (authRepository.currentUser.value != null) {
                // L'utilisateur semble connecté → valider auprès du serveur
                val result = authRepository.refreshMe()
                // Both a Success and non-null data are needed. Any other Result counts as signed
                // out.
                result is Result.Success && result.data != null
            } else {
                false
            }
        } catch (e: CancellationException) {
            // The splash left composition: no callback from a disposed screen.
            throw e
        } catch (e: Throwable) {
            // En cas d'exception on considère l'utilisateur comme non connecté
            false
        }

        // LaunchedEffect(Unit) runs this once per entry into composition, so the callback is not
        // repeated on recomposition.
        onSplashFinish(isAuthenticated)
    }

    // The gradient is centred on the Box with a radius of 1200 px, so on smaller screens the edges
    // stay close to NecroCarbon.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(
                brush = Brush.radialGradient(
                    colors = listOf(NecroCarbon, NecroBlack),
                    radius = 1_200f,
                ),
            ),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Center,
        ) {
            // ── Logo : bouclier crâne gravé ─────────────────────────────────
            Box(
                modifier = Modifier
                    .size(140.dp)
                    .alpha(flickerAlpha),
                contentAlignment = Alignment.TopStart,
            ) {
                Canvas(modifier = Modifier.fillMaxSize()) {
                    drawSkullShield(this.size)
                }
            }

            Spacer(modifier = Modifier.height(24.dp))

            // ── Nom de l'application ────────────────────────────────────────
            Text(
                text = "PELVEVEX",
                color = NecroBone,
                fontSize = 32.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 6.sp,
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "Une nuit. Une heure. Une horde.",
                color = NecroBlood,
                fontSize = 13.sp,
                fontStyle = FontStyle.Italic,
                letterSpacing = 2.sp,
            )

            Spacer(modifier = Modifier.height(40.dp))

            // ── Barre de progression chitineuse ─────────────────────────────
            LinearProgressIndicator(
                progress = { 0.6f },
                modifier = Modifier
                    .width(180.dp)
                    .height(2.dp),
                color = NecroBlood,
                trackColor = NecroRust,
            )
        }
    }
}

/**
 * Dessine un bouclier avec crâne gravé en utilisant des primitives Compose.
 * Évite tout chargement de bitmap.
 */
private fun DrawScope.drawSkullShield(size: Size) {
    // Every offset below is in raw pixels from the centre. The shield covers a fixed 100 × 110 px
    // whatever the Canvas size or screen density.
    val w = size.width
    val h = size.height
    val cx = w / 2f
    val cy = h / 2f

    // Bouclier (forme pentagone allongé)
    val shield = Path().apply {
        moveTo(cx, cy - 60f)
        lineTo(cx - 50f, cy - 40f)
        lineTo(cx - 50f, cy)
        quadraticBezierTo(cx - 50f, cy + 40f, cx, cy + 50f)
        quadraticBezierTo(cx + 50f, cy + 40f, cx + 50f, cy)
        lineTo(cx + 50f, cy - 40f)
        close()
    }
    drawPath(path = shield, color = NecroBlood)

    // Crâne simplifié (silhouette sombre à l'intérieur du bouclier)
    val skull = Path().apply {
        // The skull copies the shield 10 px further in, so a red border about 10 px wide stays
        // visible around it.
        moveTo(cx, cy - 50f)
        lineTo(cx - 40f, cy - 32f)
        lineTo(cx - 40f, cy - 4f)
        quadraticBezierTo(cx - 40f, cy + 32f, cx, cy + 40f)
        quadraticBezierTo(cx + 40f, cy + 32f, cx + 40f, cy - 4f)
        lineTo(cx + 40f, cy - 32f)
        close()
    }
    // Drawing happens in call order. The dark skull must come after the shield, and the eyes and
    // teeth after the skull, or they are hidden.
    drawPath(path = skull, color = NecroBlack)

    // Yeux creux
    drawOval(
        color = NecroBlood,
        topLeft = Offset(cx - 14f - 6f, cy - 8f - 8f),
        size = Size(12f, 16f),
    )
    // Each eye is 12 × 16 px, centred 14 px either side of the centre and 8 px above it.
    drawOval(
        color = NecroBlood,
        topLeft = Offset(cx + 14f - 6f, cy - 8f - 8f),
        size = Size(12f, 16f),
    )

    // Liseré de la mâchoire
    drawLine(
        color = NecroBlood,
        start = Offset(cx - 18f, cy + 14f),
        end = Offset(cx + 18f, cy + 14f),
        strokeWidth = 3f,
        cap = StrokeCap.Round,
    )
    // Dents de crâne (gravure métallique)
    for (i in -3..3) {
        // i runs from -3 to 3, giving 7 teeth 5 px apart between cx-15 and cx+15, inside the jaw
        // line's ±18 px.
        drawLine(
            color = NecroBlood,
            start = Offset(cx + i * 5f, cy + 14f),
            end = Offset(cx + i * 5f, cy + 22f),
            strokeWidth = 1.5f,
        )
    }
}

@Preview(showBackground = true)
@Composable
private fun SplashScreenPreview() {
    PelvevexTheme {
        // The preview ignores the authentication result.
        SplashScreen {}
    }
}

// ================================================================
// Helpers
// ================================================================

/**
 * Renvoie toujours `false`.
 */
private fun hasValidSession(): Boolean = false
