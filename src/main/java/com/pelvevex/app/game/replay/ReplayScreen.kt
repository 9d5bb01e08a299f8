/*
 * Plays back one night. The screen asks ReplayViewModel to load the night, collects its state and
 * redraws from it. The play, restart and speed buttons and the slider send playback commands back
 * to the view model. Audio follows the same run: a start hook when the screen enters, replay
 * events through the callback handed to the view model's factory, and the night's result once the
 * tick reaches the end. EventRow turns one event into a log line that unfolds once the tick
 * reaches it.
 */
package com.pelvevex.app.game.replay

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Replay
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.pelvevex.app.api.NightService
import com.pelvevex.app.audio.AudioController
import com.pelvevex.app.ui.screens.auth.components.TacticalSpinner
import com.pelvevex.app.ui.theme.NecroAsh
import com.pelvevex.app.ui.theme.NecroBlackDeep
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBloodLight
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroDust
import com.pelvevex.app.ui.theme.NecroGrave
import com.pelvevex.app.ui.theme.NecroOrange
import com.pelvevex.app.ui.theme.NecroSuccess
import kotlin.math.roundToInt

// Speeds the speed button cycles through.
private val replaySpeeds = listOf(0.5f, 1f, 2f, 4f)

@Composable
fun ReplayScreen(nightId: Int, service: NightService, onBack: () -> Unit) {
    // getOrNull may give no controller, so every audio call below goes through ?. and the screen
    // then plays silently. remember keeps one instance, so the effects keyed on audio are not
    // restarted by recomposition.
    val audio = remember { AudioController.getOrNull() }
    // The factory, and with it the audio lambda, is used only when no ReplayViewModel exists yet
    // for this owner; later compositions get the existing instance back.
    val vm: ReplayViewModel = viewModel(factory = ReplayViewModel.Factory(service) { audio?.onReplayEvent(it) })
    val state by vm.state.collectAsStateWithLifecycle()

    // Runs load when the screen enters and again whenever nightId changes, cancelling the previous
    // effect's coroutine.
    LaunchedEffect(nightId) { vm.load(nightId) }
    // onReplayStart runs when the screen enters or audio changes; the result built by
    // ReplayScreenAudioDispose runs when the screen leaves or before the effect restarts.
    DisposableEffect(audio) {
        audio?.onReplayStart()
        ReplayScreenAudioDispose(audio)
    }
    // Reaching the last tick plays the night's result.
    val ended = state.night != null && state.currentTick >= state.maxTicks
    // The effect reruns on each change of ended, so only the switch to true plays the result;
    // seeking back and reaching the end again plays it again.
    LaunchedEffect(ended) { if (ended) audio?.onReplayEnd(state.night?.result) }

    Column(modifier = Modifier.fillMaxSize().background(NecroBlackDeep).padding(12.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = "Retour", tint = NecroBone)
            }
            // weight(1f) takes the leftover width, pushing the result label to the right edge.
            Text(
                state.night?.let { "REPLAY - NUIT #${it.night_number}" } ?: "REPLAY",
                color = NecroBone, fontSize = 16.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.weight(1f),
            )
            state.night?.let { Text(it.result.uppercase(), color = NecroDust, fontSize = 11.sp, fontWeight = FontWeight.Bold) }
        }
        // Copied to a local because a delegated property can't be smart-cast; this lets the error
        // branch pass it on as a non-null String.
        val error = state.error
        // Loading is checked first, so an error set while loading still shows the spinner.
        when {
            state.isLoading -> TacticalSpinner(40.dp, NecroBlood, NecroAsh, Modifier.align(Alignment.CenterHorizontally))
            error != null -> Text(error, color = NecroBloodLight, fontSize = 13.sp, modifier = Modifier.padding(12.dp))
            else -> {
                ReplayCanvas(state, Modifier.fillMaxWidth().height(220.dp).clipToBounds())
                Row(verticalAlignment = Alignment.CenterVertically) {
                    IconButton(onClick = vm::togglePlay) {
                        Icon(
                            if (state.isPlaying) Icons.Filled.Pause else Icons.Filled.PlayArrow,
                            contentDescription = if (state.isPlaying) "Pause" else "Lecture",
                            tint = NecroBone,
                        )
                    }
                    IconButton(onClick = vm::restart) {
                        Icon(Icons.Filled.Replay, contentDescription = "Recommencer", tint = NecroBone)
                    }
                    // Picks the next speed in replaySpeeds and wraps around. 2f is index 2, so 4f
                    // follows; 4f is index 3, and (3 + 1) % 4 = 0 gives 0.5f. A speed not in the
                    // list gives indexOf -1, so it also lands on 0.5f.
                    TextButton(onClick = {
                        vm.setSpeed(replaySpeeds[(replaySpeeds.indexOf(state.speedMultiplier) + 1) % replaySpeeds.size])
                    }) {
                        // Floats print with a decimal, so the label reads x1.0 or x0.5.
                        Text("x${state.speedMultiplier}", color = NecroOrange, fontFamily = FontFamily.Monospace)
                    }
                    Spacer(Modifier.weight(1f))
                    Text("TICK ${state.currentTick} / ${state.maxTicks}", color = NecroBone, fontSize = 12.sp, fontFamily = FontFamily.Monospace)
                }
                // One step per tick.
                Slider(
                    value = state.currentTick.toFloat(),
                    onValueChange = { vm.seek(it.roundToInt()) },
                    valueRange = 0f..state.maxTicks.toFloat(),
                    steps = state.maxTicks - 1,
                )
                Row(horizontalArrangement = Arrangement.SpaceBetween, modifier = Modifier.fillMaxWidth()) {
                    Text("Tues : ${state.killedSoFar} / ${state.totalZombies}", color = NecroSuccess, fontSize = 12.sp)
                    Text("Actifs : ${state.activeZombies}", color = NecroBloodLight, fontSize = 12.sp)
                    Text("Murs : ${state.wallsBrokenSoFar}", color = NecroOrange, fontSize = 12.sp)
                }
                Spacer(Modifier.height(8.dp))
                // weight(1f) gives the log the Column's remaining height, so a long event list
                // scrolls inside it instead of pushing the controls off screen.
                LazyColumn(modifier = Modifier.weight(1f)) {
                    // Keys must be unique, so two identical events make the lazy list throw.
                    items(state.events, key = { it.toString() }) { event ->
                        // Every row is drawn; only isVisible says whether the current tick has reached it,
                        // inclusive.
                        EventRow(event, isVisible = event.tick <= state.currentTick)
                    }
                }
            }
        }
    }
}

@Composable
fun EventRow(event: ReplayEvent, isVisible: Boolean) {
    // Rows not yet reached stay folded and unfold as the tick reaches them.
    AnimatedVisibility(visible = isVisible) {
        // Each event type maps to its label and colour; Unknown shows its raw text unchanged.
        val (label, color) = when (event) {
            is ReplayEvent.Kill -> "Zombie #${event.zombieId} (${event.zombieType}) abattu" to NecroSuccess
            is ReplayEvent.WallBreak -> "Mur #${event.buildingId} detruit" to NecroOrange
            is ReplayEvent.HqHit -> "QG touche : -${event.damage} PV (reste ${event.hpRemaining})" to NecroBloodLight
            is ReplayEvent.Unknown -> event.raw to NecroDust
        }
        Row(modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp)) {
            // padStart pads ticks below 10 to two digits: tick 5 prints T05, and tick 123 stays
            // T123.
            Text("T${event.tick.toString().padStart(2, '0')}", color = NecroGrave, fontSize = 11.sp, fontFamily = FontFamily.Monospace)
            Spacer(Modifier.width(8.dp))
            Text(label, color = color, fontSize = 11.sp)
        }
    }
}
