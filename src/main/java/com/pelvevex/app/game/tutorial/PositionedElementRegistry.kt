package com.pelvevex.app.game.tutorial

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow
import androidx.compose.ui.layout.onGloballyPositioned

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
        if (current != rect) map[key] = rect
    }

    fun remove(key: String) {
        map.remove(key)
    }

    fun clear() {
        map.clear()
    }
}

/** Null default so composables outside a provider work without one. */
val LocalTutorialRegistry: ProvidableCompositionLocal<PositionedElementRegistry?> =
    compositionLocalOf<PositionedElementRegistry?> { null }

fun Modifier.tutorialTarget(key: String): Modifier = composed {
    // Without a provider the modifier is returned unchanged, so no positioning callback is
    // attached and nothing is recorded.
    val registry = LocalTutorialRegistry.current ?: return@composed this
    // Recreate the callback only when the registry or key changes.
    val callback = remember(registry, key) {
        { coords: LayoutCoordinates ->
            registry.put(key, coords.boundsInWindow())
        }
    }
    // Updates bounds after each layout; the entry is removed when the element leaves composition.
    DisposableEffect(registry, key) { onDispose { registry.remove(key) } }
    this.onGloballyPositioned(callback)
}

@Composable
fun ProvideTutorialRegistry(
    registry: PositionedElementRegistry,
    content: @Composable () -> Unit,
) {
    CompositionLocalProvider(LocalTutorialRegistry provides registry, content = content)
}
