/*
 * Holds the string keys under which tutorialTarget registers element bounds and which
 * tutorialTargetOf returns.
 */
package com.pelvevex.app.game.tutorial

object TutorialTargets {
    const val GAME_CANVAS = "game_canvas"
    const val RESOURCE_STRIP = "resource_strip"
    const val NIGHT_TIMER = "night_timer"
    const val BUILD_BUTTON = "build_button"
    const val SAWMILL_CARD = "build_sheet_sawmill"
    const val WALL_CARD = "build_sheet_wall"
    const val SELECTED_BUILDING_CARD = "selected_building_card"
    const val UPGRADE_BUTTON = "upgrade_button"
}
