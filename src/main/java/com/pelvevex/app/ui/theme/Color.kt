/*
 * Fixed ARGB color constants for a dark red theme, made up of red shades, near-blacks and grays,
 * accent hues, and colors for success, warning, danger and scrims.
 */
package com.pelvevex.app.ui.theme

import androidx.compose.ui.graphics.Color

// === NECRO PALETTE =====================================================
val NecroBlood = Color(0xFFA81E1E)
val NecroBloodDark = Color(0xFF7A1414)
val NecroBloodLight = Color(0xFFD64545)
val NecroBloodGlow = Color(0xFFE33636)
val NecroBlack = Color(0xFF0E0E10)
val NecroBlackDeep = Color(0xFF050507)
val NecroCarbon = Color(0xFF1A1A1C)
val NecroAsh = Color(0xFF2A2A2D)
val NecroSteel = Color(0xFF3A3A3F)
val NecroOrange = Color(0xFFE86A19)
val NecroCyan = Color(0xFF3AE3FF)
val NecroCyanDeep = Color(0xFF18A0A0)
val NecroYellow = Color(0xFFF2C94C)
val NecroWarning = Color(0xFFB87333)
val NecroBone = Color(0xFFE5E5E5)
val NecroDust = Color(0xFF9CA3AF)
val NecroGrave = Color(0xFF6B7280)
val NecroTomb = Color(0xFF353539)
val NecroRust = Color(0xFF453C38)
val NecroSuccess = Color(0xFF6BBF3A)
/**
 * Danger is an alias of the base red, so changing NecroBlood changes both.
 */
val NecroDanger = NecroBlood
/**
 * Same RGB as NecroBlack with an alpha of 0xCC, about 80% opaque, for overlays.
 */
val NecroScrim = Color(0xCC0E0E10)
