package com.pelvevex.app.game.tutorial

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.layout.Layout
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroCarbon
import com.pelvevex.app.ui.theme.NecroDust
import com.pelvevex.app.ui.theme.NecroYellow
import kotlinx.coroutines.launch

/**
 * The current step's copy in a card beside its target's bounds, whole on the screen: above the
 * target where it fits, else below it, else at the bottom edge (the board's cells lie in its middle);
 * in the middle when the step has none. The button moves on, or ends the
 * tutorial on the last step; skip ends it at once.
 */
@Composable
fun TutorialOverlay(controller: TutorialController, registry: PositionedElementRegistry) {
    val ready by controller.ready.collectAsState()
    val step by controller.state.collectAsState()
    if (!ready || step is TutorialStep.Done) return
    val copy = tutorialCopy(step)
    val target = tutorialTargetOf(step)?.let { registry.bounds(it) }
    val scope = rememberCoroutineScope()
    val view = LocalView.current
    Layout(
        content = {
            Column(
                Modifier
                    .fillMaxWidth()
                    .padding(16.dp)
                    .background(NecroCarbon)
                    .border(1.dp, NecroBlood)
                    .padding(12.dp)
            ) {
                Text(copy.stepLabel, color = NecroYellow, fontSize = 11.sp, letterSpacing = 2.sp)
                Text(copy.title, color = NecroBone, fontSize = 16.sp, fontWeight = FontWeight.Bold)
                Text(copy.body, color = NecroDust, fontSize = 13.sp)
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.End) {
                    TextButton(onClick = { scope.launch { controller.skip() } }) { Text("PASSER", color = NecroDust) }
                    if (!copy.gated) {
                        TextButton(onClick = {
                            if (step is TutorialStep.Victory) scope.launch { controller.complete() } else controller.nextStep()
                        }) { Text(copy.buttonLabel, color = NecroBone) }
                    }
                }
            }
        },
        modifier = Modifier.fillMaxSize(),
    ) { measurables, constraints ->
        val card = measurables.first().measure(constraints.copy(minHeight = 0))
        val height = constraints.maxHeight
        // The registry holds window coordinates; this overlay fills the compose view.
        val origin = IntArray(2).also { view.getLocationInWindow(it) }[1]
        val bounds = target?.translate(0f, -origin.toFloat())
        val y = when {
            bounds == null -> (height - card.height) / 2
            bounds.top >= card.height -> bounds.top.toInt() - card.height
            height - bounds.bottom >= card.height -> bounds.bottom.toInt()
            else -> height - card.height
        }
        layout(constraints.maxWidth, height) { card.place(0, y.coerceIn(0, maxOf(0, height - card.height))) }
    }
}
