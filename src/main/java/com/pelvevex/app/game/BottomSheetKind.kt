/*
 * Lists the three kinds of bottom sheet.
 */
package com.pelvevex.app.game

internal enum class BottomSheetKind {
    BUILD,
    NIGHTS,
    MENU
}
