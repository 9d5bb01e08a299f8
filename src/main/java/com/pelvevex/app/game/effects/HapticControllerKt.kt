@file:JvmName("HapticControllerKt")

package com.pelvevex.app.game.effects

import android.os.Build
import android.os.Vibrator
import android.os.VibratorManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

@Composable
fun rememberHapticController(): HapticController {
    val ctx = LocalContext.current
    // Keyed on the context, so a new controller is built only when the Context changes.
    return remember(ctx) {
        // From API 31 the vibrator comes from VibratorManager. Either lookup may yield null, which
        // HapticController accepts.
        val vibrator = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            (ctx.getSystemService("vibrator_manager") as? VibratorManager)?.defaultVibrator
        } else {
            @Suppress("DEPRECATION")
            ctx.getSystemService("vibrator") as? Vibrator
        }
        HapticController(vibrator)
    }
}
