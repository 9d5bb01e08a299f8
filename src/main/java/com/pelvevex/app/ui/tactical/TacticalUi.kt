/*
 * Builds reusable Jetpack Compose pieces with a cut-corner look. Shape builders turn a cut size
 * into a GenericShape path, and every composable below passes that shape to both clip and border,
 * so fill and outline keep the same silhouette. The two buttons wire a remembered
 * MutableInteractionSource into clickable and read its pressed state back to animate scale and
 * glow. The HP bar reduces current/max to a clamped fraction that picks a color and sets how dark
 * the fill looks. The resource pill shortens its number through the private formatter at the end.
 */
package com.pelvevex.app.ui.tactical

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.material3.Text
import androidx.compose.material3.ripple
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevex.app.ui.theme.NecroBlack
import com.pelvevex.app.ui.theme.NecroBlackDeep
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroCarbon
import com.pelvevex.app.ui.theme.NecroDust
import com.pelvevex.app.ui.theme.NecroRust
import com.pelvevex.app.ui.theme.NecroSuccess
import com.pelvevex.app.ui.theme.NecroYellow

/**
 * Componentes de UI táctica reutilizables: botones con esquinas cortadas,
 * paneles con bordes de acento (L-shape), botones de acción con ripple y
 * barras de HP segmentadas. Centralizando aquí, todas las pantallas
 * hablan el mismo lenguaje visual post-apocalíptico-tactical.
 */

// ---------------------------------------------------------------------------
// Forma base: esquinas cortadas (estilo cartucho tactical / cyberpunk banner)
// ---------------------------------------------------------------------------

/**
 * Forma con las esquinas superior-derecha e inferior-izquierda cortadas.
 * El corte se limita a la mitad de la dimensión menor.
 */
fun cutCornerShape(cutSizePx: Float = 30f): GenericShape = GenericShape { size, _ ->
    val cutSize = cutSizePx.coerceAtMost(size.minDimension / 2f)
    // The path keeps the top-left and bottom-right corners square and bevels the other two. For a
    // 100x40 shape with the default 30px, the cap is 40/2 = 20, so the points are (0,0), (80,0),
    // (100,20), (100,40), (20,40) and (0,20).
    moveTo(0f, 0f)
    lineTo(size.width - cutSize, 0f)
    lineTo(size.width, cutSize)
    lineTo(size.width, size.height)
    lineTo(cutSize, size.height)
    lineTo(0f, size.height - cutSize)
    close()
}

@Composable
fun cutCornerShape(cutSize: Dp): GenericShape {
    // Converts through the current density before calling the pixel version, so 8.dp at density
    // 2.75 becomes a 22px cut. Each call builds a new GenericShape.
    val cutPx = LocalDensity.current.run { cutSize.toPx() }
    return cutCornerShape(cutPx)
}

/** Forma con las cuatro esquinas cortadas (octógono). */
@Composable
fun octCornerShape(cutSize: Dp = 8.dp): GenericShape {
    val cutPx = LocalDensity.current.run { cutSize.toPx() }
    // Keyed on cutPx, so the builder lambda is kept while cutSize and density stay the same. The
    // GenericShape wrapping it is still created on every call at the return.
    val builder = remember<Path.(Size, LayoutDirection) -> Unit>(cutPx) {
        { size, _ ->
            val cut = cutPx.coerceAtMost(size.minDimension / 2f)
            // Eight points, two per corner, walked clockwise from the top edge. A 40x40 shape with
            // a 30px cut is capped at 20, so the points meet on the edge midpoints and the result
            // is a diamond.
            moveTo(cut, 0f)
            lineTo(size.width - cut, 0f)
            lineTo(size.width, cut)
            lineTo(size.width, size.height - cut)
            lineTo(size.width - cut, size.height)
            lineTo(cut, size.height)
            lineTo(0f, size.height - cut)
            lineTo(0f, cut)
            close()
        }
    }
    return GenericShape(builder)
}

// ---------------------------------------------------------------------------
// Borde decorativo en L-brackets (esquinas)
// ---------------------------------------------------------------------------

/**
 * Borde decorativo: 4 esquinas en L (top-left, top-right, etc.).
 * Se dibuja DEBAJO del contenido del panel.
 */
@Composable
fun CornerBrackets(
    modifier: Modifier = Modifier,
    color: Color = NecroBlood,
    length: Dp = 14.dp,
    thickness: Dp = 2.dp,
) {
    Canvas(modifier = modifier) {
        // Lengths are converted inside the draw scope, so they follow the canvas density. An arm
        // longer than half the width or height makes neighbouring brackets overlap.
        val lPx = length.toPx()
        val tPx = thickness.toPx()
        val w = size.width
        val h = size.height
        val stroke = Stroke(width = tPx)
        // Each path is an L whose corner sits exactly on a canvas corner with arms of lPx. The
        // stroke is centred on the path, so half the thickness falls past the canvas edge. The
        // 4.dp padding TacticalFrame uses leaves room for that half.
        drawPath(Path().apply { moveTo(0f, lPx); lineTo(0f, 0f); lineTo(lPx, 0f) }, color, style = stroke)
        drawPath(Path().apply { moveTo(w - lPx, 0f); lineTo(w, 0f); lineTo(w, lPx) }, color, style = stroke)
        drawPath(Path().apply { moveTo(0f, h - lPx); lineTo(0f, h); lineTo(lPx, h) }, color, style = stroke)
        drawPath(Path().apply { moveTo(w - lPx, h); lineTo(w, h); lineTo(w, h - lPx) }, color, style = stroke)
    }
}

// ---------------------------------------------------------------------------
// TacticalFrame: panel con borde de acento + esquinas
// ---------------------------------------------------------------------------

/**
 * Panel principal estilo tactical-RPG. Tres capas:
 *  1. Fill vertical (fillColor → NecroBlackDeep) con esquinas cortadas
 *  2. Borde de acento semitransparente (borderColor) con la misma forma
 *  3. Corner brackets en color de acento sutil
 */
@Composable
fun TacticalFrame(
    modifier: Modifier = Modifier,
    borderColor: Color = NecroRust,
    fillColor: Color = NecroCarbon,
    bracketColor: Color = NecroBlood,
    cutSize: Dp = 10.dp,
    showBrackets: Boolean = true,
    content: @Composable BoxScope.() -> Unit,
) {
    // Box children paint in declaration order: background first, brackets over it, content on top.
    // Both cutCornerShape(cutSize) calls resolve to the same cut, so clip and border share one
    // outline.
    Box(modifier = modifier) {
        // Fondo
        Box(
            modifier = Modifier
                .fillMaxSize()
                .clip(cutCornerShape(cutSize))
                .background(Brush.verticalGradient(listOf(fillColor, NecroBlackDeep)))
                .border(
                    width = 1.dp,
                    color = borderColor.copy(alpha = 0.6f),
                    shape = cutCornerShape(cutSize),
                ),
        )
        // Brackets en esquinas
        if (showBrackets) {
            // Passes a 10.dp arm instead of the 14.dp default and keeps the 2.dp thickness.
            CornerBrackets(
                modifier = Modifier.fillMaxSize().padding(4.dp),
                color = bracketColor,
                length = 10.dp,
            )
        }
        // Contenido
        Box(modifier = Modifier.fillMaxSize().padding(8.dp)) {
            // The 8.dp inset keeps content inside the brackets, which sit 4.dp in from the edge.
            content()
        }
    }
}

// ---------------------------------------------------------------------------
// TacticalActionButton: botón de acción con bordes recortados y delineado brillante.
// ---------------------------------------------------------------------------

@Composable
fun TacticalActionButton(
    label: String,
    iconPainter: Painter,
    color: Color,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // The same source is passed to clickable below, so the press reported here comes from real
    // touches on this button.
    val interaction = remember { MutableInteractionSource() }
    val isPressed by interaction.collectIsPressedAsState()
    // Scale applies as a graphics-layer transform, so the button shrinks around its centre to 94%
    // without changing its layout size or moving its neighbours.
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.94f else 1.0f,
        label = "btnScale",
    )
    // Drives both the border and the bottom accent. At rest the border fades from alpha 0.55 at
    // the top to 0.22 at the bottom; pressed it runs from 1.0 to 0.4.
    val glowAlpha by animateFloatAsState(
        targetValue = if (isPressed) 1.0f else 0.55f,
        label = "btnGlow",
    )

    // The outer padding sits before clip, so a 4.dp margin stays outside the beveled shape and the
    // scale transform covers margin and body alike. The enabled flag only gates clicks; the colors
    // do not change with it.
    Box(
        modifier = modifier
            .scale(scale)
            .padding(horizontal = 4.dp, vertical = 4.dp)
            .clip(cutCornerShape(8.dp))
            .background(
                Brush.verticalGradient(
                    listOf(NecroCarbon, NecroBlackDeep),
                )
            )
            .border(
                width = 1.dp,
                brush = Brush.verticalGradient(
                    listOf(color.copy(alpha = glowAlpha), color.copy(alpha = glowAlpha * 0.4f))
                ),
                shape = cutCornerShape(8.dp),
            )
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = color),
                enabled = enabled,
                onClick = onClick,
            ),
        contentAlignment = Alignment.Center,
    ) {
        // Acento inferior
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(3.dp)
                .align(Alignment.BottomCenter)
                .background(color.copy(alpha = glowAlpha)),
        )
        // Declared after the accent strip, so it paints over it. The 8.dp vertical padding keeps
        // the label clear of the 3.dp strip.
        Column(
            modifier = Modifier.padding(horizontal = 4.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // A 36.dp beveled well holding a 20.dp icon, which leaves 8.dp of dark margin on each
            // side.
            Box(
                modifier = Modifier
                    .size(36.dp)
                    .clip(cutCornerShape(4.dp))
                    .background(NecroBlackDeep)
                    .border(0.5.dp, color.copy(alpha = 0.5f), cutCornerShape(4.dp)),
                contentAlignment = Alignment.Center,
            ) {
                // The tint replaces the painter's own colors with the accent color. The label
                // doubles as the content description.
                Image(
                    painter = iconPainter,
                    contentDescription = label,
                    modifier = Modifier.size(20.dp),
                    colorFilter = ColorFilter.tint(color),
                )
            }
            Spacer(Modifier.height(4.dp))
            Text(
                label,
                color = NecroBone,
                fontSize = 9.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp,
            )
        }
    }
}

// ---------------------------------------------------------------------------
// TacticalHpBar: barra de vida con marcas segmentadas
// ---------------------------------------------------------------------------

/**
 * Barra de HP segmentada en 4 tramos (cada segmento acentúa el flat).
 * Color dinámico según porcentaje: verde → amarillo → rojo.
 */
@Composable
fun TacticalHpBar(
    current: Int,
    max: Int,
    modifier: Modifier = Modifier,
    height: Dp = 8.dp,
) {
    // The max is floored at 1 to avoid dividing by zero. With max 0 and current 5 the ratio is 5,
    // clamped to 1. A negative current clamps to 0. 45 of 100 gives 0.45.
    val pct = (current.toFloat() / max.coerceAtLeast(1)).coerceIn(0f, 1f)
    val hpColor by animateColorAsState(
        targetValue = when {
            // The comparisons are strict: exactly 0.6 is yellow and exactly 0.3 is red. A change
            // of band animates as a color fade, not an instant switch.
            pct > 0.6f -> NecroSuccess
            pct > 0.3f -> NecroYellow
            else -> NecroBlood
        },
        label = "hpColor",
    )
    // Three layers: the dark track with its border, the colored fill with a dimming overlay, and
    // the quarter tick marks on top.
    Box(
        modifier = modifier
            .fillMaxWidth()
            .height(height)
            .clip(cutCornerShape(2.dp))
            .background(NecroBlackDeep)
            .border(0.5.dp, NecroRust.copy(alpha = 0.7f), cutCornerShape(2.dp)),
    ) {
        // Fill
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(1.dp)
                .clip(cutCornerShape(1.dp))
                .background(
                    Brush.horizontalGradient(
                        listOf(hpColor.copy(alpha = 0.7f), hpColor),
                        startX = 0f, endX = Float.POSITIVE_INFINITY,
                    )
                ),
        ) {
            // The fill always spans the full width. Health is shown by darkening it with an
            // overlay of alpha 1 - pct, so 0.45 gives 0.55 and an empty bar is fully covered. The
            // infinite endX above stretches the gradient across the whole width.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .background(NecroBlackDeep.copy(alpha = 1f - pct)),
            )
        }
        // Marcas en 1/4, 2/4, 3/4
        Canvas(modifier = Modifier.fillMaxSize()) {
            val w = size.width
            val h = size.height
            for (i in 1..3) {
                // Ticks sit at a quarter, half and three quarters of the width, so a 200px bar
                // gets lines at 50, 100 and 150. The 1.5f stroke is in pixels, not dp.
                val x = i / 4f * w
                drawLine(
                    color = NecroBlackDeep.copy(alpha = 0.6f),
                    start = Offset(x, 0f),
                    end = Offset(x, h),
                    strokeWidth = 1.5f,
                )
            }
        }
    }
}

// ---------------------------------------------------------------------------
// TacticalResourcePill: chip de recurso con icono + valor numérico grande
// ---------------------------------------------------------------------------

@Composable
fun TacticalResourcePill(
    label: String,
    value: Int,
    iconRes: Int,
    color: Color,
    modifier: Modifier = Modifier,
) {
    // Padding comes last, so it insets the content inside the clipped, bordered pill rather than
    // growing the outline.
    Row(
        modifier = modifier
            .clip(cutCornerShape(6.dp))
            .background(NecroBlackDeep)
            .border(0.5.dp, color.copy(alpha = 0.4f), cutCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(20.dp)
                .clip(cutCornerShape(2.dp))
                .background(color.copy(alpha = 0.18f)),
            contentAlignment = Alignment.Center,
        ) {
            // The drawable id is resolved through painterResource, and the tint recolors it in the
            // accent color.
            androidx.compose.foundation.Image(
                painter = painterResource(iconRes),
                contentDescription = label,
                modifier = Modifier.size(14.dp),
                colorFilter = ColorFilter.tint(color),
            )
        }
        Spacer(Modifier.width(6.dp))
        Column {
            // Small muted caption above the value, which gets the accent color and the heaviest
            // weight.
            Text(
                label,
                color = NecroDust,
                fontSize = 7.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.sp,
            )
            // Shortens the number through formatNum, so 12_345 shows as "12.3k".
            Text(
                formatNum(value),
                color = color,
                fontSize = 13.sp,
                fontWeight = FontWeight.W900,
                letterSpacing = 0.3.sp,
            )
        }
    }
}

/**
 * Int.MAX_VALUE goes through the "M" branch as "2147.5M". The largest value left in the "k" branch
 * is 999_949, shown as "999.9k".
 */
private fun formatNum(n: Int): String {
    // String.format uses the default locale, so the decimal separator can be a comma. Examples:
    // 1_500_000 shows "1.5M", 12_345 shows "12.3k", and 999 or any negative value is printed as
    // is. From 999_950, "%.1fk" would round to "1000.0k", so those show "1.0M".
    return if (n >= 999_950) String.format("%.1fM", n / 1_000_000.0)
    else if (n >= 1_000) String.format("%.1fk", n / 1000.0)
    else n.toString()
}

// ---------------------------------------------------------------------------
// Botón con label grueso para CTAs importantes
// ---------------------------------------------------------------------------

@Composable
fun TacticalUpgradeButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    val interaction = remember { MutableInteractionSource() }
    val isPressed by interaction.collectIsPressedAsState()
    val scale by animateFloatAsState(
        targetValue = if (isPressed) 0.96f else 1.0f,
        label = "upScale",
    )
    // Loading blocks clicks just like disabled, but the fill alpha below keys on enabled. So an
    // enabled, loading button keeps the strong 0.95 to 0.60 gradient in NecroDust, while a
    // disabled one fades to 0.30 to 0.18.
    val active = enabled && !loading
    val accent = if (active) NecroSuccess else NecroDust

    // Clickable sits before the 12.dp vertical padding, so that padding counts as part of the tap
    // area. The ripple is black to contrast with the bright accent fill.
    Box(
        modifier = modifier
            .scale(scale)
            .fillMaxWidth()
            .clip(cutCornerShape(6.dp))
            .background(
                Brush.verticalGradient(
                    listOf(
                        accent.copy(alpha = if (enabled) 0.95f else 0.30f),
                        accent.copy(alpha = if (enabled) 0.60f else 0.18f),
                    )
                )
            )
            .border(1.dp, accent, cutCornerShape(6.dp))
            .clickable(
                interactionSource = interaction,
                indication = ripple(color = NecroBlack),
                enabled = active,
                onClick = onClick,
            )
            .padding(vertical = 12.dp),
        contentAlignment = Alignment.Center,
    ) {
        // All three texts are black, sized to read against the accent fill in either state.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("» ", color = NecroBlack, fontSize = 14.sp, fontWeight = FontWeight.W900)
            // While loading, only the middle text becomes "...". The chevrons stay so the button
            // keeps its shape.
            Text(
                if (loading) "..." else text,
                color = NecroBlack,
                fontSize = 13.sp,
                fontWeight = FontWeight.W900,
                letterSpacing = 2.sp,
            )
            Text(" «", color = NecroBlack, fontSize = 14.sp, fontWeight = FontWeight.W900)
        }
    }
}
