package com.pelvevex.app.game

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvevex.app.game.effects.AlertOverlay
import com.pelvevex.app.game.effects.CelebrationOverlay
import com.pelvevex.app.game.effects.CelebrationStats
import com.pelvevex.app.game.effects.FloatingNumbersController
import com.pelvevex.app.game.effects.FloatingNumbersOverlay
import com.pelvevex.app.game.effects.ParticleDensity
import com.pelvevex.app.game.effects.ParticleSystem
import com.pelvevex.app.game.effects.ParticleSystemController
import com.pelvevex.app.game.effects.ParticleType
import com.pelvevex.app.game.effects.PeriodicWarningHaptic
import com.pelvevex.app.game.effects.rememberHapticController
import com.pelvevex.app.game.effects.rememberShakeController
import com.pelvevex.app.game.effects.shake
import com.pelvevex.app.ui.theme.NecroAsh
import com.pelvevex.app.ui.theme.NecroBlack
import com.pelvevex.app.ui.theme.NecroBone
import kotlinx.coroutines.launch

/**
 * Renders the entire game screen: header (night + resources + menu),
 * canvas board underneath, contextual overlays (selected building card,
 * placement banner), floating numbers, particles, alert + celebration
 * overlays, and the bottom bar that opens three bottom sheets
 * (Build / Nights / Menu).
 *
 * Game state is read from [GameViewModel.uiState] and actions delegate
 * to the VM; only the open sheet and celebration stats live here.
 */
@Composable
fun GameScreen(
    viewModel: GameViewModel,
    onLogout: () -> Unit = {},
    onOpenReplay: (nightNumber: Int) -> Unit = {},
) {
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    val alertActive by viewModel.alertActive.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()

    // Bottom sheet state — one of three modes, or null.
    var openSheet by remember { mutableStateOf<BottomSheetKind?>(null) }

    val hapticController = rememberHapticController()
    val shakeController = rememberShakeController()
    // The effect controllers last across recompositions but are recreated if GameScreen leaves the
    // composition.
    val floatingNumbers = remember { FloatingNumbersController() }
    val particles = remember { ParticleSystemController() }
    var celebrationStats by remember { mutableStateOf<CelebrationStats?>(null) }

    // Sync ambient particles to night-urgency transitions.
    LaunchedEffect(state.nightUrgency) {
        // This effect reruns only when the urgency value changes, so the ambient particle setting
        // is applied once per transition, not on every recomposition.
        when (state.nightUrgency) {
            GameViewModel.NightUrgency.IMMINENT, GameViewModel.NightUrgency.ACTIVE ->
                particles.setAmbient(ParticleType.EMBER, ParticleDensity.MEDIUM)
            GameViewModel.NightUrgency.SOON ->
                particles.setAmbient(ParticleType.FOG, ParticleDensity.LOW)
            else ->
                particles.setAmbient(ParticleType.FOG, ParticleDensity.LOW)
        }
    }

    // Lifecycle — forward resume/pause to the view model.
    DisposableEffect(lifecycleOwner) {
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.onResume()
                Lifecycle.Event.ON_PAUSE -> viewModel.onPause()
                else -> { /* ignore */ }
            }
        }
        // A lifecycle that is already resumed replays ON_RESUME to a newly added observer, so
        // onResume also fires when the screen first enters composition.
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(obs)
            // Removing the observer means no further ON_PAUSE arrives, so the view model is paused
            // here in case the screen leaves while resumed. After a normal pause this makes a
            // second onPause call, so onPause must tolerate repeats.
            viewModel.onPause()
        }
    }

    // Subscribe to toast / effect flows.
    LaunchedEffect(Unit) {
        viewModel.toasts.collect { }
    }
    // Keyed on the view model, so a different instance cancels this collector and starts a new
    // one.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect { ev ->
            when (ev) {
                is GameViewModel.Effect.Shake -> scope.launch { shakeController.trigger(ev.intensity, ev.durationMs) }
                is GameViewModel.Effect.Haptic -> hapticController.haptic(ev)
                is GameViewModel.Effect.FloatText -> floatingNumbers.spawn(ev)
                is GameViewModel.Effect.Particle -> particles.spawn(ev)
                is GameViewModel.Effect.Celebration -> celebrationStats = ev.stats
            }
        }
    }

    // Periodic warning haptic every 5 s while the night is imminent.
    PeriodicWarningHaptic(
        enabled = state.nightUrgency == GameViewModel.NightUrgency.IMMINENT,
        controller = hapticController,
        intervalMs = 5_000L,
    )

    Column(modifier = Modifier.fillMaxSize().background(NecroBlack)) {
        // Until the city loads, the night number and all four resources show as 0.
        NecroHeader(
            nightNumber = state.city?.night_number ?: 0,
            nightCountdownLabel = state.nightCountdownLabel,
            timerProgress = state.timerProgress,
            nightUrgency = state.nightUrgency,
            hqLevel = state.hqLevel,
            wood = state.city?.wood ?: 0,
            metal = state.city?.metal ?: 0,
            stone = state.city?.stone ?: 0,
            food = state.city?.food ?: 0,
            onMenuClick = { openSheet = BottomSheetKind.MENU },
        )

        // weight(1f) gives the board all the height left between the header and the bottom bar.
        Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
            // Only the board and its particles shake; the alert, floating numbers, banner and card
            // are siblings outside this box and stay still.
            Box(
                modifier = Modifier
                    .fillMaxSize()
                    .shake(shakeController),
            ) {
                GameCanvas(viewModel)
                ParticleSystem(particles)
            }
            // Later children draw on top, so the alert and floating numbers appear over the board
            // and particles.
            AlertOverlay(active = alertActive)
            FloatingNumbersOverlay(floatingNumbers)

            // Ghost placement banner.
            state.placingType?.let { type ->
                PlacementBanner(
                    type = type,
                    onCancel = { viewModel.cancelPlacement() },
                    modifier = Modifier.align(Alignment.TopCenter).padding(top = 12.dp),
                )
            }

            // Selected building card.
            state.selectedBuilding?.let { b ->
                SelectedBuildingCard(
                    building = b,
                    upgrading = state.isUpgrading,
                    onUpgrade = { viewModel.upgradeBuilding(b.id) },
                    onClose = { viewModel.selectBuilding(null) },
                    modifier = Modifier
                        .align(Alignment.BottomCenter)
                        .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                )
            }
        }

        NecroBottomBar(
            onBuild = { openSheet = BottomSheetKind.BUILD },
            onNights = { openSheet = BottomSheetKind.NIGHTS },
            onMenu = { openSheet = BottomSheetKind.MENU },
        )
    }

    // This sits outside the Column so the overlay can cover the header and bottom bar. When no
    // stats are set it is hidden, and a default CelebrationStats fills the non-null parameter.
    CelebrationOverlay(
        visible = celebrationStats != null,
        stats = celebrationStats ?: CelebrationStats(),
        onContinue = { celebrationStats = null },
        onViewRecap = {
            celebrationStats = null
        },
    )

    // Bottom sheets.
    openSheet?.let { kind ->
        ModalBottomSheet(
            onDismissRequest = { openSheet = null },
            containerColor = NecroAsh,
            contentColor = NecroBone,
        ) {
            when (kind) {
                // Picking a type closes the sheet so the placement banner and board are visible
                // for placing.
                BottomSheetKind.BUILD -> BuildSheetContent(
                    types = state.buildingTypes,
                    hqLevel = state.hqLevel,
                    onSelect = { type ->
                        viewModel.startPlacement(type)
                        openSheet = null
                    },
                )
                BottomSheetKind.NIGHTS -> NightsSheetContent(
                    recentNights = state.recentNights,
                    onOpenReplay = { night ->
                        openSheet = null
                        onOpenReplay(night)
                    },
                )
                BottomSheetKind.MENU -> MenuSheetContent(
                    onLogout = {
                        openSheet = null
                        onLogout()
                    },
                )
            }
            Spacer(Modifier.height(24.dp))
        }
    }
}
