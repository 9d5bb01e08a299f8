package com.pelvevex.app.game.tutorial

import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.geometry.Rect

/**
 * Maps a stable string key (see [TutorialTargets]) to the [Rect] the element occupies in
 * the window's coordinate space. Entries are written by [tutorialTarget].
 *
 * The internal [map] is a [mutableStateMapOf] so that reads inside Compose scopes are
 * observed and recomposed when entries are put/removed.
 */
class PositionedElementRegistry {
    private val map = mutableStateMapOf<String, Rect>()

    fun bounds(key: String): Rect? = map[key]

    fun put(key: String, rect: Rect) {
        val current = map[key]
        // Writes only when the rect changed, so repeated layout passes with identical bounds don't
        // notify state readers or trigger recomposition.
        if (current == null || current != rect) map[key] = rect
    }

    fun remove(key: String) {
        map.remove(key)
    }

    fun clear() {
        map.clear()
    }
}
