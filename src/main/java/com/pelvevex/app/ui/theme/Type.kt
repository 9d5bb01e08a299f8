package com.pelvevex.app.ui.theme

import androidx.compose.material3.Typography

/**
 * Material's type scale; the screens set their own sizes and weights where they differ.
 */
val PelvevexTypography = Typography()
