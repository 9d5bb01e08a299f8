/*
 * Builds the main game screen in Jetpack Compose around a GameViewModel: its state flows are
 * collected into Compose state, and every user action (placing, selecting, upgrading, opening a
 * replay, logging out) goes back to the view model or to the caller's callbacks. The board is an
 * Android GameView hosted through AndroidView; its tap callbacks are wired to the view model once,
 * and the latest UI state is pushed into it on recomposition. One-shot effects from the view model
 * go to shake, haptic, floating-number, particle and celebration controllers created here, with
 * extension functions mapping the view model's shake and haptic enums onto the effect enums. The
 * only local state is which bottom sheet is open and the celebration stats; tutorial steps are
 * drawn by TutorialOverlay over elements tagged with tutorialTarget, using one registry shared by
 * the whole screen. Private helpers turn urgency and night results into colours and format costs
 * and large numbers.
 */
package com.pelvevex.app.game

import androidx.compose.animation.animateColorAsState
import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Menu
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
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
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvevex.app.R
import com.pelvevex.app.api.model.BuildCost
import com.pelvevex.app.api.model.Building
import com.pelvevex.app.api.model.BuildingType
import com.pelvevex.app.api.model.Night
import com.pelvevex.app.audio.AudioController
import com.pelvevex.app.game.effects.AlertOverlay
import com.pelvevex.app.game.effects.AnimatedResourceCell
import com.pelvevex.app.game.effects.CelebrationOverlay
import com.pelvevex.app.game.effects.CelebrationStats
import com.pelvevex.app.game.effects.FloatingNumbersController
import com.pelvevex.app.game.effects.FloatingNumbersOverlay
import com.pelvevex.app.game.effects.HapticType
import com.pelvevex.app.game.effects.ParticleDensity
import com.pelvevex.app.game.effects.ParticleSystem
import com.pelvevex.app.game.effects.ParticleSystemController
import com.pelvevex.app.game.effects.ParticleType
import com.pelvevex.app.game.effects.PeriodicWarningHaptic
import com.pelvevex.app.game.effects.ShakeIntensity
import com.pelvevex.app.game.effects.rememberHapticController
import com.pelvevex.app.game.effects.rememberShakeController
import com.pelvevex.app.game.effects.shake
import com.pelvevex.app.ui.tactical.TacticalActionButton
import com.pelvevex.app.ui.tactical.TacticalFrame
import com.pelvevex.app.ui.tactical.TacticalHpBar
import com.pelvevex.app.ui.tactical.TacticalUpgradeButton
import com.pelvevex.app.ui.theme.NecroAsh
import com.pelvevex.app.ui.theme.NecroBlack
import com.pelvevex.app.ui.theme.NecroBlackDeep
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroDust
import com.pelvevex.app.ui.theme.NecroOrange
import com.pelvevex.app.ui.theme.NecroRust
import com.pelvevex.app.ui.theme.NecroSuccess
import com.pelvevex.app.ui.theme.NecroYellow
import com.pelvevex.app.ui.theme.PelvevexColors
import com.pelvevex.app.game.tutorial.PositionedElementRegistry
import com.pelvevex.app.game.tutorial.ProvideTutorialRegistry
import com.pelvevex.app.game.tutorial.TutorialController
import com.pelvevex.app.game.tutorial.TutorialController.Companion.tutorialDataStore
import com.pelvevex.app.game.tutorial.TutorialOverlay
import com.pelvevex.app.game.tutorial.TutorialTargets
import com.pelvevex.app.game.tutorial.tutorialTarget
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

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
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun GameScreen(
    viewModel: GameViewModel,
    onLogout: () -> Unit = {},
    onOpenReplay: (nightId: Int) -> Unit = {},
) {
    // Delegated read of the collected flow, so each field read below makes this composable
    // recompose when uiState emits a new value; collection pauses while the lifecycle is below
    // STARTED.
    val state by viewModel.uiState.collectAsStateWithLifecycle()
    // Kept apart from uiState and used only for AlertOverlay visibility, so an alert toggle does
    // not depend on the rest of the state.
    val alertActive by viewModel.alertActive.collectAsStateWithLifecycle()
    val lifecycleOwner = LocalLifecycleOwner.current
    // Scope tied to this composition; it is handed to GameEffectCollector so work launched while
    // handling effects is cancelled when GameScreen leaves composition.
    val scope = rememberCoroutineScope()

    // Bottom sheet state — one of three modes, or null.
    var openSheet by remember { mutableStateOf<BottomSheetKind?>(null) }

    // The controllers below are created once per composition and shared: GameEffectCollector
    // drives them, and the overlays and modifiers further down read from them.
    val hapticController = rememberHapticController()
    val shakeController = rememberShakeController()
    // remember with no key keeps the same instance across recompositions, so queued floating
    // numbers and particles are not lost when uiState changes.
    val floatingNumbers = remember { FloatingNumbersController() }
    val particles = remember { ParticleSystemController() }
    // Held as a MutableState object, not only as a delegate, so the same holder can be passed to
    // GameEffectCollector; a non-null value shows the celebration overlay, and null hides it.
    val celebrationState = remember { mutableStateOf<CelebrationStats?>(null) }
    var celebrationStats by celebrationState

    // First-game tutorial: its steps follow the view model; done once, it stays done.
    val context = LocalContext.current
    // Built once with the context from the first composition; the data store extension on that
    // context stores the tutorial progress.
    val tutorial = remember { TutorialController(context.tutorialDataStore) }
    val tutorialRegistry = remember { PositionedElementRegistry() }
    // Keyed on a remembered instance that never changes, so start runs once; its scope is
    // cancelled when the screen leaves composition.
    LaunchedEffect(tutorial) { tutorial.start(this, viewModel) }

    // Sync ambient particles to night-urgency transitions.
    LaunchedEffect(state.nightUrgency) {
        // Reruns only when nightUrgency changes; for example SOON to IMMINENT switches from low
        // fog to medium embers, and SOON and every value other than IMMINENT or ACTIVE set low
        // fog.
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
        // Only resume and pause are forwarded; start, stop and destroy events go to the else
        // branch.
        val obs = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> viewModel.onResume()
                Lifecycle.Event.ON_PAUSE -> viewModel.onPause()
                else -> { /* ignore */ }
            }
        }
        // An observer added to a lifecycle that is already resumed gets the catch-up events, so
        // onResume is called right away when the screen enters while the host is resumed.
        lifecycleOwner.lifecycle.addObserver(obs)
        onDispose {
            lifecycleOwner.lifecycle.removeObserver(obs)
            // Pauses on dispose even if the host is still resumed, so leaving the screen or
            // changing lifecycle owner stops what onResume started; if ON_PAUSE already arrived,
            // onPause runs twice in a row.
            viewModel.onPause()
        }
    }

    // Subscribe to toast / effect flows.
    LaunchedEffect(Unit) {
        viewModel.toasts.collect { }
    }
    // Keyed on the view model, so a new instance gets a fresh collector while the old collection
    // is cancelled; every effect is routed through the controllers and celebrationState created
    // above.
    LaunchedEffect(viewModel) {
        viewModel.effects.collect(
            GameEffectCollector(shakeController, scope, hapticController, floatingNumbers, particles, celebrationState)
        )
    }

    // Periodic warning haptic every 5 s while the night is imminent.
    PeriodicWarningHaptic(
        active = state.nightUrgency == GameViewModel.NightUrgency.IMMINENT,
        haptic = hapticController,
        periodMs = 5_000L,
    )

    // Every tutorialTarget below is set up inside this provider, and TutorialOverlay is emitted
    // last, after the column, the celebration overlay and the sheets.
    ProvideTutorialRegistry(tutorialRegistry) {
        Column(modifier = Modifier.fillMaxSize().background(NecroBlack)) {
            // With no city loaded yet, the night number and all four resources show 0.
            NecroHeader(
                nightNumber = state.city?.night_number ?: 0,
                countdownText = state.nightCountdownLabel,
                countdownProgress = state.timerProgress,
                urgency = state.nightUrgency,
                hqLevel = state.hqLevel,
                wood = state.city?.wood ?: 0,
                metal = state.city?.metal ?: 0,
                stone = state.city?.stone ?: 0,
                food = state.city?.food ?: 0,
                onMenuClick = { openSheet = BottomSheetKind.MENU },
            )

            // weight(1f) gives the board all the height left between the header and the bottom
            // bar; the banner and card inside are aligned to its top and bottom edges.
            Box(modifier = Modifier.fillMaxWidth().weight(1f)) {
                // Only the canvas and the particles shake; the alert, floating numbers, banner and
                // card are siblings outside this box and stay still.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .shake(shakeController),
                ) {
                    // The canvas is tagged as a tutorial target and drawn first, so the particle
                    // layer from the next line paints over it.
                    GameCanvas(viewModel, Modifier.tutorialTarget(TutorialTargets.GAME_CANVAS))
                    ParticleSystem(particles)
                }
                // Later siblings draw on top, so floating numbers appear above the alert tint.
                AlertOverlay(visible = alertActive)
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
                        isUpgrading = state.isUpgrading,
                        onUpgrade = { viewModel.upgradeBuilding(b.id) },
                        onClose = { viewModel.selectBuilding(null) },
                        modifier = Modifier
                            .align(Alignment.BottomCenter)
                            .padding(start = 12.dp, end = 12.dp, bottom = 12.dp),
                    )
                }
            }

            // The bottom bar and the header's menu button both open the MENU sheet.
            NecroBottomBar(
                onBuild = { openSheet = BottomSheetKind.BUILD },
                onNight = { openSheet = BottomSheetKind.NIGHTS },
                onMenu = { openSheet = BottomSheetKind.MENU },
            )
        }

        // Always composed, with visibility taken from the stats; an empty CelebrationStats is
        // passed while hidden so the overlay always gets a non-null value.
        CelebrationOverlay(
            visible = celebrationStats != null,
            stats = celebrationStats ?: CelebrationStats(),
            onContinue = { celebrationStats = null },
            onReplay = {
                celebrationStats = null
                // The night just fought is the newest of the recent nights.
                state.recentNights.firstOrNull()?.let { onOpenReplay(it.id) }
            },
        )

        // Bottom sheets.
        openSheet?.let { kind ->
            ModalBottomSheet(
                onDismissRequest = { openSheet = null },
                containerColor = NecroAsh,
                contentColor = NecroBone,
            ) {
                // Each choice closes the sheet with the action; BUILD starts placement first, so
                // the placement banner shows as soon as the sheet is gone.
                when (kind) {
                    BottomSheetKind.BUILD -> BuildSheetContent(
                        types = state.buildingTypes,
                        hqLevel = state.hqLevel,
                        onSelect = { type ->
                            viewModel.startPlacement(type)
                            openSheet = null
                        },
                    )
                    // The sheet is closed before navigating, so it is not left open behind the
                    // replay.
                    BottomSheetKind.NIGHTS -> NightsSheetContent(
                        nights = state.recentNights,
                        onSelect = { nightId ->
                            openSheet = null
                            onOpenReplay(nightId)
                        },
                    )
                    BottomSheetKind.MENU -> MenuSheetContent(
                        onLogout = {
                            openSheet = null
                            onLogout()
                        },
                    )
                }
                // Trailing space inside the sheet, after whichever content was chosen.
                Spacer(Modifier.height(24.dp))
            }
        }
        // Emitted last inside the provider, after the sheets and the celebration overlay.
        TutorialOverlay(tutorial, tutorialRegistry)
    }
}

/**
 * Two rows: a top row with fixed 56 dp night and HQ columns around a weighted countdown and the
 * menu button, and a full-width resource strip under it.
 */
@Composable
private fun NecroHeader(
    nightNumber: Int,
    countdownText: String,
    countdownProgress: Float,
    urgency: GameViewModel.NightUrgency,
    hqLevel: Int,
    wood: Int,
    metal: Int,
    stone: Int,
    food: Int,
    onMenuClick: () -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(NecroBlack)
            .border(0.5.dp, SolidColor(NecroRust.copy(alpha = 0.4f)), RoundedCornerShape(0.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // Top row: night / countdown / HQ
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            // Night number (left)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
                modifier = Modifier.width(56.dp)
            ) {
                Text(
                    "NUIT",
                    color = NecroDust,
                    fontSize = 9.sp,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    nightNumber.toString(),
                    color = NecroYellow,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // Countdown (center)
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Center,
                modifier = Modifier.weight(1f)
            ) {
                // The ring and the countdown text below both take their colour from
                // countdownColor, so they change colour together when urgency changes.
                CountdownRing(
                    progress = countdownProgress,
                    urgency = urgency,
                    modifier = Modifier
                        .size(40.dp)
                        .tutorialTarget(TutorialTargets.NIGHT_TIMER)
                )
                Spacer(modifier = Modifier.width(8.dp))
                Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    // This falls back to else, so SAFE, SOON and any new urgency value read
                    // "PROCHAINE NUIT".
                    Text(
                        when (urgency) {
                            GameViewModel.NightUrgency.IMMINENT -> "NUIT IMMINENTE"
                            GameViewModel.NightUrgency.ACTIVE -> "NUIT EN COURS"
                            else -> "PROCHAINE NUIT"
                        },
                        color = NecroDust,
                        fontSize = 9.sp,
                        fontWeight = FontWeight.Bold
                    )
                    // Big countdown label; the view model supplies its text, and only its colour
                    // is chosen here.
                    Text(
                        countdownText,
                        color = countdownColor(urgency),
                        fontSize = 24.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }

            // HQ level (right)
            Column(
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.End,
                modifier = Modifier.width(56.dp)
            ) {
                // HQ level in blood red, matching the night column's width so the countdown stays
                // centred.
                Text("HQ", color = NecroDust, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                Text(
                    hqLevel.toString(),
                    color = NecroBlood,
                    fontSize = 18.sp,
                    fontWeight = FontWeight.Bold
                )
            }

            // This button only forwards the caller's onMenuClick. The header does nothing else on a
            // tap.
            IconButton(
                onClick = onMenuClick,
                modifier = Modifier
                    .size(40.dp)
                    .border(0.5.dp, NecroRust, androidx.compose.foundation.shape.RoundedCornerShape(2.dp))
            ) {
                Icon(Icons.Filled.Menu, "Menu", tint = NecroBone)
            }
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Bottom row: resources
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier
                .fillMaxWidth()
                .tutorialTarget(TutorialTargets.RESOURCE_STRIP)
                .background(PelvevexColors.Carbon, RoundedCornerShape(4.dp))
                .padding(horizontal = 4.dp, vertical = 6.dp),
            horizontalArrangement = Arrangement.Start
        ) {
            // Four equal-weight cells split by thin rules; wood, metal and stone use literal
            // colours, and food uses the theme success colour.
            AnimatedResourceCell("BOIS", wood, Color(0xFFA07A4F), Modifier.weight(1f))
            VerticalRule()
            AnimatedResourceCell("METAL", metal, Color(0xFF9AA0AA), Modifier.weight(1f))
            VerticalRule()
            AnimatedResourceCell("PIERRE", stone, Color(0xFF74747A), Modifier.weight(1f))
            VerticalRule()
            AnimatedResourceCell("BOUFFE", food, NecroSuccess, Modifier.weight(1f))
        }
    }
}

/**
 * A 1 by 18 dp line in semi-transparent rust between resource cells.
 */
@Composable
private fun VerticalRule() {
    Box(
        modifier = Modifier
            .width(1.dp)
            .height(18.dp)
            .background(NecroRust.copy(alpha = 0.3f))
    )
}

/**
 * Static label and value; the value goes through formatNumber, so 12_345 shows as "12.3k" and 950
 * as "950".
 */
@Composable
private fun ResourceCell(
    label: String,
    value: Int,
    valueColor: Color,
    modifier: Modifier = Modifier
) {
    Column(
        modifier = modifier,
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            label,
            color = NecroDust,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
        Text(
            formatNumber(value),
            color = valueColor,
            fontSize = 14.sp,
            fontWeight = FontWeight.Bold,
            textAlign = TextAlign.Center
        )
    }
}

/**
 * Two stacked indicators of the same size: a full faint ring under a coloured arc for the
 * remaining progress.
 */
@Composable
private fun CountdownRing(
    progress: Float,
    urgency: GameViewModel.NightUrgency,
    modifier: Modifier = Modifier
) {
    // The target colour changes at once with urgency, and animateColorAsState fades the ring to it
    // over 400 ms.
    val targetColor = countdownColor(urgency)
    val ringColor by animateColorAsState(
        targetValue = targetColor,
        animationSpec = tween(400),
        label = "countdownColor"
    )

    Box(
        modifier = modifier,
        contentAlignment = Alignment.Center
    ) {
        // Trilha de fundo, sempre cheia
        CircularProgressIndicator(
            progress = { 1f },
            modifier = Modifier.fillMaxSize(),
            color = NecroRust.copy(alpha = 0.5f),
            strokeWidth = 3.dp,
            trackColor = Color.Transparent
        )
        // Arco de progresso, na cor da urgência
        CircularProgressIndicator(
            progress = { progress.coerceIn(0f, 1f) },
            modifier = Modifier.fillMaxSize(),
            color = ringColor,
            strokeWidth = 3.dp,
            trackColor = Color.Transparent
        )
    }
}

/**
 * IMMINENT and ACTIVE share blood red, SOON is orange, and every other urgency is yellow.
 */
private fun countdownColor(urgency: GameViewModel.NightUrgency): Color =
    when (urgency) {
        GameViewModel.NightUrgency.IMMINENT,
        GameViewModel.NightUrgency.ACTIVE    -> NecroBlood
        GameViewModel.NightUrgency.SOON      -> NecroOrange
        else                                 -> NecroYellow
    }

/**
 * Collects uiState itself, so its updates recompose only this composable as well as the screen.
 */
@Composable
private fun GameCanvas(model: GameViewModel, modifier: Modifier = Modifier) {
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val view = remember { mutableStateOf<GameView?>(null) }
    // factory runs once, so the tap callbacks read model.uiState.value when tapped instead of the
    // uiState captured here, which would stay at its first-composition value.
    AndroidView(
        factory = { ctx ->
            GameView(ctx).also { v ->
                v.onCellTap = { cell ->
                    val placing = model.uiState.value.placingType
                    if (placing != null) model.placeBuilding(placing.code, cell.x, cell.y)
                }
                // A building tap selects it in the view model, which then shows
                // SelectedBuildingCard through state.selectedBuilding.
                v.onBuildingTap = { b -> model.selectBuilding(b) }
                v.onHoverCellChanged = { cell -> model.setHoverCell(cell) }
                view.value = v
            }
        },
        update = { v ->
            v.setBuildings(uiState.buildings)
            v.setPlacingType(uiState.placingType)
            v.setHoverCell(uiState.hoverCell)
            v.setNightActive(
                uiState.nightUrgency == GameViewModel.NightUrgency.ACTIVE
                    || uiState.nightUrgency == GameViewModel.NightUrgency.IMMINENT
            )
        },
        modifier = modifier.fillMaxSize(),
    )
}

/**
 * Pinned banner shown while placing a building; the close button calls onCancel.
 */
@Composable
private fun PlacementBanner(
    type: com.pelvevex.app.api.model.BuildingType,
    onCancel: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Alpha goes from 0.7 to 1 and back every 800 ms, driving both the border and the dot.
    val infiniteTransition = rememberInfiniteTransition(label = "ghostPulse")
    val pulse by infiniteTransition.animateFloat(
        initialValue = 0.7f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = LinearOutSlowInEasing),
            repeatMode = RepeatMode.Reverse,
        ),
        label = "pulse",
    )
    Row(
        modifier = modifier
            .background(
                Brush.horizontalGradient(
                    listOf(
                        NecroBlack.copy(alpha = 0.95f),
                        NecroBlackDeep.copy(alpha = 0.95f),
                    )
                ),
                // Outline with the top-right and bottom-left corners cut off.
                shape = GenericShape { size, _ ->
                    val cut = 8.dp.value * 2.5f
                    // cut is 20 in the size's units; for a 200 by 40 shape the points are (0,0),
                    // (180,0), (200,20), (200,40), (20,40) and (0,20).
                    moveTo(0f, 0f)
                    lineTo(size.width - cut, 0f)
                    lineTo(size.width, cut)
                    lineTo(size.width, size.height)
                    lineTo(cut, size.height)
                    lineTo(0f, size.height - cut)
                    close()
                },
            )
            .border(
                width = 1.dp,
                color = NecroSuccess.copy(alpha = pulse),
                shape = GenericShape { size, _ ->
                    val cut = 8.dp.value * 2.5f
                    // Same path as the background shape, so the pulsing border follows the filled
                    // outline exactly.
                    moveTo(0f, 0f)
                    lineTo(size.width - cut, 0f)
                    lineTo(size.width, cut)
                    lineTo(size.width, size.height)
                    lineTo(cut, size.height)
                    lineTo(0f, size.height - cut)
                    close()
                },
            )
            .padding(horizontal = 14.dp, vertical = 10.dp),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(8.dp)
                .background(NecroSuccess.copy(alpha = pulse), CircleShape),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "// PLACEMENT",
            color = NecroDust,
            fontSize = 10.sp,
            fontWeight = FontWeight.W700,
            letterSpacing = 1.5.sp,
        )
        Spacer(Modifier.width(6.dp))
        // The building type's name in upper case, in the success colour.
        Text(
            type.name.uppercase(),
            color = NecroSuccess,
            fontSize = 13.sp,
            fontWeight = FontWeight.W900,
            letterSpacing = 1.5.sp,
        )
        Spacer(Modifier.width(8.dp))
        IconButton(
            onClick = onCancel,
            modifier = Modifier
                .size(28.dp)
                .border(
                    0.5.dp,
                    NecroBlood.copy(alpha = 0.7f),
                    RoundedCornerShape(2.dp),
                ),
        ) {
            Icon(
                Icons.Filled.Close, "Annuler",
                modifier = Modifier.size(14.dp), tint = NecroBlood,
            )
        }
    }
}

/**
 * ratio sets the accent for border, brackets and HP text: 45/100 gives 0.45, yellow; exactly 0.6
 * is still yellow because the test is strictly greater; 30/100 gives 0.3, blood.
 */
@Composable
private fun SelectedBuildingCard(
    building: Building,
    isUpgrading: Boolean,
    onUpgrade: () -> Unit,
    onClose: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sans PV max connus, la carte est considérée en pleine santé.
    val ratio = if (building.hp_max > 0) building.hp.toFloat() / building.hp_max else 1f
    val accent = when {
        ratio > 0.6f -> NecroSuccess
        ratio > 0.3f -> NecroYellow
        else -> NecroBlood
    }
    com.pelvevex.app.ui.tactical.TacticalFrame(
        modifier = modifier
            .fillMaxWidth()
            .height(160.dp)
            .tutorialTarget(TutorialTargets.SELECTED_BUILDING_CARD),
        borderColor = accent,
        cutSize = 12.dp,
        bracketColor = accent,
    ) {
        SelectedBuildingCardContent(
            building = building,
            onUpgrade = onUpgrade,
            isUpgrading = isUpgrading,
            onClose = onClose,
            accent = accent,
        )
    }
}

/**
 * Name, level, HP and upgrade cost of the selected building; onUpgrade upgrades (busy while
 * isUpgrading is true) and onClose closes the card.
 */
@Composable
private fun SelectedBuildingCardContent(
    building: Building,
    onUpgrade: () -> Unit,
    isUpgrading: Boolean,
    onClose: () -> Unit,
    accent: Color,
) {
    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Column(modifier = Modifier.weight(1f)) {
                Text(building.name.uppercase(), color = NecroBone, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                // While constructing it shows the target level, with level + 1 when
                // construction_to_level is null, so level 2 reads "NIVEAU 2 -> 3"; otherwise level
                // over max_level.
                Text(
                    if (building.isConstructing) "NIVEAU ${building.level} -> ${building.construction_to_level ?: building.level + 1}"
                    else "NIVEAU ${building.level} / ${building.max_level}",
                    color = NecroDust,
                    fontSize = 10.sp,
                )
            }
            Text("${building.hp} / ${building.hp_max} PV", color = accent, fontSize = 11.sp, fontWeight = FontWeight.Bold)
            IconButton(onClick = onClose, modifier = Modifier.size(28.dp)) {
                Icon(
                    Icons.Filled.Close, "Fermer",
                    modifier = Modifier.size(16.dp), tint = NecroDust,
                )
            }
        }
        TacticalHpBar(current = building.hp, max = building.hp_max)
        // Cost line appears only when the building has a next upgrade cost; the upgrade button
        // below is always shown.
        building.next_upgrade_cost?.let { cost ->
            Text(costSummary(cost), color = NecroYellow, fontSize = 10.sp)
        }
        // Shows loading while isUpgrading is true; it is also tagged as the tutorial's upgrade
        // target.
        TacticalUpgradeButton(
            text = "AMELIORER", onClick = onUpgrade, loading = isUpgrading,
            modifier = Modifier.tutorialTarget(TutorialTargets.UPGRADE_BUTTON),
        )
    }
}

/**
 * Three equal-weight action buttons; only CONSTRUIRE is a tutorial target.
 */
@Composable
private fun NecroBottomBar(
    onBuild: () -> Unit,
    onNight: () -> Unit,
    onMenu: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(listOf(NecroBlack, NecroBlackDeep)),
            )
            .border(
                width = 0.5.dp,
                color = NecroRust.copy(alpha = 0.4f),
                shape = RoundedCornerShape(0.dp),
            )
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        com.pelvevex.app.ui.tactical.TacticalActionButton(
            label = "CONSTRUIRE",
            iconPainter = painterResource(id = R.drawable.ic_kenney_target),
            color = NecroSuccess,
            onClick = onBuild,
            modifier = Modifier.weight(1f).tutorialTarget(TutorialTargets.BUILD_BUTTON),
        )
        com.pelvevex.app.ui.tactical.TacticalActionButton(
            label = "NUITS",
            iconPainter = painterResource(id = R.drawable.ic_kenney_warning),
            color = NecroOrange,
            onClick = onNight,
            modifier = Modifier.weight(1f),
        )
        com.pelvevex.app.ui.tactical.TacticalActionButton(
            label = "MENU",
            iconPainter = painterResource(id = R.drawable.ic_kenney_gear),
            color = NecroYellow,
            onClick = onMenu,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun BuildSheetContent(
    types: List<BuildingType>,
    hqLevel: Int,
    onSelect: (BuildingType) -> Unit,
) {
    Column(
        modifier = Modifier
            .padding(horizontal = 16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            "CONSTRUIRE",
            color = NecroBone,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // An empty catalogue shows a message instead of an empty list.
        if (types.isEmpty()) {
            Text(
                "Catalogue indisponible.",
                color = NecroDust,
                fontSize = 12.sp,
            )
        } else {
            LazyColumn(
                // Hauteur bornée ; au-delà de 360 dp, la liste défile.
                modifier = Modifier.height(360.dp),
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keys come from the type id, so ids must be unique in the list because duplicate
                // keys make the lazy list throw. Each row's click captures its own type.
                items(types, key = { it.id }) { type ->
                    BuildingTypeRow(type = type, hqLevel = hqLevel, onClick = { onSelect(type) })
                }
            }
        }
    }
}

/**
 * One catalogue entry; locked entries show the HQ level they need.
 */
@Composable
private fun BuildingTypeRow(
    type: BuildingType,
    hqLevel: Int,
    onClick: () -> Unit,
) {
    // Types above the current HQ level are dimmed and not clickable.
    val enabled = hqLevel >= type.requires_hq_level
    // Only the sawmill and wall codes are tutorial targets; other codes get no tag.
    val target = when (type.code) {
        "sawmill" -> TutorialTargets.SAWMILL_CARD
        "wall" -> TutorialTargets.WALL_CARD
        else -> null
    }
    // Modifier order matters: the tutorial tag comes before padding so it covers the whole row,
    // alpha before background dims the fill too, and clickable before padding makes the padded
    // area tappable; with enabled false taps are ignored.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .then(if (target != null) Modifier.tutorialTarget(target) else Modifier)
            .alpha(if (enabled) 1f else 0.4f)
            .background(NecroBlack, RoundedCornerShape(4.dp))
            .border(0.5.dp, NecroRust, RoundedCornerShape(4.dp))
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text(type.name, color = NecroBone, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            type.description?.let {
                Text(text = it, color = NecroDust, fontSize = 10.sp)
            }
            type.build_cost?.let { cost ->
                Text(
                    text = costSummary(cost),
                    color = NecroYellow,
                    fontSize = 10.sp,
                )
            }
        }
        // For example requires_hq_level 3 at hqLevel 2 dims the row, blocks taps and shows "HQ 3".
        if (!enabled) {
            Text(
                text = "HQ ${type.requires_hq_level}",
                color = NecroBlood,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
            )
        }
    }
}

/**
 * Zero amounts are skipped: wood 50, stone 20, 30 s gives "50 bois / 20 pierre - 30s"; only
 * seconds gives " - 30s" with a leading space; all zeros gives "".
 */
private fun costSummary(c: BuildCost): String {
    val parts = buildList {
        if (c.wood > 0) add("${c.wood} bois")
        if (c.metal > 0) add("${c.metal} metal")
        if (c.stone > 0) add("${c.stone} pierre")
        if (c.food > 0) add("${c.food} bouffe")
    }
    val time = if (c.seconds > 0) " - ${c.seconds}s" else ""
    return parts.joinToString(" / ") + time
}

/**
 * Recent nights, listed in the order given; the list is 320 dp tall and scrolls past that, keyed
 * by night id.
 */
@Composable
private fun NightsSheetContent(nights: List<Night>, onSelect: (Int) -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text("NUITS RECENTES", color = NecroBone, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        if (nights.isEmpty()) {
            Text("Aucune nuit simulee pour l'instant.", color = NecroDust, fontSize = 12.sp)
        } else {
            LazyColumn(
                modifier = Modifier.height(320.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                items(nights, key = { it.id }) { night ->
                    NightRow(night) { onSelect(night.id) }
                }
            }
        }
    }
}

/**
 * Internal, so other screens in the module can reuse this row; the whole row, padding included, is
 * clickable.
 */
@Composable
internal fun NightRow(night: Night, onClick: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(NecroBlack, RoundedCornerShape(4.dp))
            .border(0.5.dp, NecroRust, RoundedCornerShape(4.dp))
            .clickable { onClick() }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier.weight(1f)) {
            Text("Nuit #${night.night_number}", color = NecroBone, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("${night.zombies_killed} / ${night.horde_size} zombies tues", color = NecroDust, fontSize = 10.sp)
        }
        // The label is the raw result upper-cased, while its colour matches the raw string
        // exactly, so "victory" shows "VICTORY" in green and "Victory" falls back to dust.
        Text(
            night.result.uppercase(),
            color = resultColor(night.result),
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

// Colour of a night's outcome label; unknown outcomes fall back to dust.
private fun resultColor(result: String): Color = when (result) {
    "victory" -> NecroSuccess
    "partial" -> NecroYellow
    "defeat" -> NecroOrange
    "total_defeat" -> NecroBlood
    else -> NecroDust
}

/**
 * Audio settings and logout; both controls read the controller's flows, so they move only when the
 * controller changes its values.
 */
@Composable
private fun MenuSheetContent(onLogout: () -> Unit) {
    // AudioController.getOrNull peut renvoyer null.
    // Si null, les toggles restent sans effet (defaut non muet + volume 0.6).
    val audioController = remember { AudioController.getOrNull() }
    // Unlike collectAsState, stops collecting when the lifecycle drops below STARTED.
    val muted: StateFlow<Boolean> = audioController?.muted ?: MutableStateFlow(false)
    // Read as State objects and unwrapped inside each row, so a change recomposes those rows.
    val mutedState = muted.collectAsStateWithLifecycle()
    val volume: StateFlow<Float> = audioController?.volume ?: MutableStateFlow(0.6f)
    val volumeState = volume.collectAsStateWithLifecycle()

    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text("MENU", fontSize = 16.sp, fontWeight = FontWeight.Bold, color = NecroBone)
        Spacer(Modifier.height(12.dp))
        HorizontalDivider(color = NecroRust)
        Spacer(Modifier.height(12.dp))

        // Section Audio
        Text(
            text = "AUDIO",
            fontSize = 11.sp,
            fontWeight = FontWeight.Bold,
            color = NecroDust
        )
        Spacer(Modifier.height(8.dp))
        // Mute toggle : Switch theme necro vert NecroSuccess quand ON
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(NecroBlack, RoundedCornerShape(4.dp))
                .border(0.5.dp, NecroRust, RoundedCornerShape(4.dp))
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // Icon, tint and switch all come from the same muted value.
            val isMuted by mutedState
            Icon(
                imageVector = if (isMuted) Icons.Filled.VolumeOff else Icons.Filled.VolumeUp,
                contentDescription = null,
                tint = if (isMuted) NecroBlood else NecroSuccess,
                modifier = Modifier.size(20.dp)
            )
            Spacer(Modifier.width(10.dp))
            Text(
                "Son",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = NecroBone,
                modifier = Modifier.weight(1f)
            )
            // checked is the opposite of muted, so switching on calls setMuted(false); with no
            // controller the call is skipped and checked stays bound to the fixed false flow.
            Switch(
                checked = !isMuted,
                onCheckedChange = { audioController?.setMuted(!it) },
                colors = SwitchDefaults.colors(
                    checkedThumbColor = NecroBone,
                    checkedTrackColor = NecroSuccess,
                    uncheckedThumbColor = NecroDust,
                    uncheckedTrackColor = NecroAsh
                )
            )
        }
        Spacer(Modifier.height(8.dp))
        // Volume slider continu, desactive quand le son est coupe
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(NecroBlack, RoundedCornerShape(4.dp))
                .border(0.5.dp, NecroRust, RoundedCornerShape(4.dp))
                .padding(horizontal = 12.dp, vertical = 8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                "Volume",
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
                color = NecroBone,
                modifier = Modifier.width(70.dp)
            )
            val volumeValue by volumeState
            val isMutedNow by mutedState
            // The value comes from the flow, so the thumb moves only after setVolume updates it;
            // the slider is disabled while muted.
            Slider(
                value = volumeValue,
                onValueChange = { audioController?.setVolume(it) },
                valueRange = 0f..1f,
                enabled = !isMutedNow,
                modifier = Modifier.weight(1f),
                colors = SliderDefaults.colors(
                    thumbColor = NecroBlood,
                    activeTrackColor = NecroBlood,
                    inactiveTrackColor = NecroAsh
                )
            )
            // Truncated to a whole percent: 0.6 shows 60% and 0.555 shows 55%.
            Text(
                "${(volumeValue * 100).toInt()}%",
                fontSize = 11.sp,
                color = NecroDust,
                textAlign = TextAlign.End,
                modifier = Modifier.width(40.dp)
            )
        }

        Spacer(Modifier.height(16.dp))
        HorizontalDivider(color = NecroRust)
        Spacer(Modifier.height(12.dp))

        // Plays the click sound first when a controller exists, then logs out; from GameScreen
        // that closes the sheet before calling the caller's onLogout.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(NecroBlood, RoundedCornerShape(4.dp))
                .clickable {
                    audioController?.click()
                    onLogout()
                }
                .padding(vertical = 12.dp),
            contentAlignment = Alignment.Center
        ) {
            Text(
                "DECONNEXION",
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
                color = NecroBone
            )
        }
    }
}

/**
 * Thresholds are checked largest first, and the output uses the default locale, so the decimal
 * separator can differ; 2_500_000 -> "2.5M", 1_500 -> "1.5k", and negatives always fall through
 * unscaled ("-5000"). From 999_950 the k form would read "1000.0k", so the M form is used.
 */
private fun formatNumber(n: Int): String = when {
    n >= 999_950   -> "%.1fM".format(n / 1_000_000.0)
    // Everything from 1_000 to 999_949 uses the k form, for example 999_949 -> "999.9k" and 1_000
    // -> "1.0k".
    n >= 1_000     -> "%.1fk".format(n / 1_000.0)
    else           -> "$n"
}

/**
 * One-to-one mapping; with no else branch, the when only compiles if every constant of the view
 * model enum is listed, so a new shake level must be added here.
 */
internal fun GameViewModel.ShakeIntensity.toEffectShake(): ShakeIntensity = when (this) {
    GameViewModel.ShakeIntensity.LIGHT -> ShakeIntensity.LIGHT
    GameViewModel.ShakeIntensity.MEDIUM -> ShakeIntensity.MEDIUM
    GameViewModel.ShakeIntensity.HEAVY -> ShakeIntensity.HEAVY
    GameViewModel.ShakeIntensity.BOOM -> ShakeIntensity.BOOM
}

/**
 * Same one-to-one mapping for the six haptic types; a new view model haptic type fails to compile
 * until it is mapped here.
 */
internal fun GameViewModel.HapticType.toEffectHaptic(): HapticType = when (this) {
    GameViewModel.HapticType.TICK -> HapticType.TICK
    GameViewModel.HapticType.SUCCESS -> HapticType.SUCCESS
    GameViewModel.HapticType.WARNING -> HapticType.WARNING
    GameViewModel.HapticType.FAILURE -> HapticType.FAILURE
    GameViewModel.HapticType.HEAVY -> HapticType.HEAVY
    GameViewModel.HapticType.BOOM -> HapticType.BOOM
}
