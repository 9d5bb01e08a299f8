package com.pelvevex.app.game

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroDust

/**
 * Shared, stable icon lambdas used by the game screen (menu, cancel, close).
 */
object `ComposableSingletons$GameScreenKt` {
    /**
     * These icon lambdas are held as vals, so the same instance is reused on every recomposition.
     */
    internal val lambda_1: @Composable () -> Unit = { Icon(Icons.Filled.Menu, "Menu", tint = NecroBone) }
    /**
     * The small 14-dp blood-tinted cross is the cancel action, labelled "Annuler" for
     * accessibility.
     */
    internal val lambda_2: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close, "Annuler",
            modifier = Modifier.size(14.dp), tint = NecroBlood,
        )
    }
    /**
     * The 16-dp dust-tinted cross is the close action, labelled "Fermer".
     */
    internal val lambda_3: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Close, "Fermer",
            modifier = Modifier.size(16.dp), tint = NecroDust,
        )
    }
}
