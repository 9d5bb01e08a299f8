/*
 * PelvevexShapes is passed to MaterialTheme in PelvevexTheme, so components pick corner radii from
 * it by size. The two cut-corner shapes are applied directly where they are used.
 */
package com.pelvevex.app.ui.theme

import androidx.compose.foundation.shape.CutCornerShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Shapes
import androidx.compose.ui.unit.dp

/**
 * Shapes del tema: esquinas redondeadas para Material y cortadas (chamfer) para paneles y CTAs.
 */
val PelvevexShapes = Shapes(
    extraSmall = RoundedCornerShape(4.dp),
    small = RoundedCornerShape(6.dp),
    medium = RoundedCornerShape(8.dp),
    large = RoundedCornerShape(12.dp),
    extraLarge = RoundedCornerShape(16.dp)
)

/**
 * Cuts only the top-start and bottom-end corners by 14 dp. The other diagonal stays square.
 */
val PanelCornerShape = CutCornerShape(
    topStart = 14.dp,
    topEnd = 0.dp,
    bottomEnd = 14.dp,
    bottomStart = 0.dp
)

/**
 * Mirrors the panel pattern on the opposite diagonal, cutting top-end and bottom-start by 8 dp.
 */
val CtaShape = CutCornerShape(
    topStart = 0.dp,
    topEnd = 8.dp,
    bottomEnd = 0.dp,
    bottomStart = 8.dp
)
