package com.pelvevex.app.game.effects

import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.graphicsLayer

/**
 * Public APIs for shaking Compose UI.
 *
 * Usage:
 * ```
 * val shakeController = rememberShakeController()
 * val scope = rememberCoroutineScope()
 * Box(
 *     modifier = Modifier
 *         .shake(shakeController),
 * ) {
 *     // content
 * }
 *
 * // Trigger:
 * shakeController.shake(ShakeIntensity.MEDIUM, scope)
 * ```
 *
 * The controller animates an Offset that's applied via graphicsLayer.
 * Cancel + restart is supported - rapid-fire shakes don't queue.
 */

/**
 * Remember a [ShakeController] across recompositions.
 */
@Composable
fun rememberShakeController(): ShakeController {
    // One controller per call site survives recomposition, keeping its offset and any running
    // shake job.
    return remember { ShakeController() }
}

/**
 * Apply a shake offset to any composable. The offset is applied via
 * graphicsLayer so it never disturbs layout.
 */
fun Modifier.shake(controller: ShakeController): Modifier = composed {
    // Reading the offset state here makes every animation frame recompose this modifier with the
    // new value.
    val offset = controller.offset
    graphicsLayer {
        translationX = offset.x
        translationY = offset.y
    }
}
