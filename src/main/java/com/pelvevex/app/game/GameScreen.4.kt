package com.pelvevex.app.game

import androidx.compose.animation.core.LinearOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.GenericShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvevex.app.api.model.BuildingType
import com.pelvevex.app.ui.theme.necroBlack
import com.pelvevex.app.ui.theme.necroBlackDeep
import com.pelvevex.app.ui.theme.necroBlood
import com.pelvevex.app.ui.theme.necroDust
import com.pelvevex.app.ui.theme.necroSuccess

@Composable
private fun GameCanvas(model: GameViewModel) {
    // update reads this delegate, so it runs again on each new state. Night visuals stay on for
    // IMMINENT as well as ACTIVE.
    val uiState by model.uiState.collectAsStateWithLifecycle()
    val view = remember { mutableStateOf<GameView?>(null) }
    // factory runs once, so these callbacks read model.uiState.value at tap time rather than the
    // captured uiState, which would stay at its first value.
    AndroidView(
        factory = { ctx ->
            GameView(ctx).also { v ->
                v.onCellTap = { cell ->
                    val placing = model.uiState.value.placingType
                    if (placing != null) model.placeBuilding(placing.code, cell.x, cell.y)
                }
                v.onBuildingTap = { b -> model.selectBuilding(b) }
                v.onHoverCellChanged = { cell -> model.setHoverCell(cell) }
                // Keeps the created view in state. The callbacks above are set before this, so the
                // view is wired before it is stored.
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
        modifier = Modifier.fillMaxSize(),
    )
}

@Composable
private fun PlacementBanner(
    type: com.pelvevex.app.api.model.BuildingType,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val infiniteTransition = rememberInfiniteTransition(label = "ghostPulse")
    // Shared by the border and the dot, so both fade together: alpha climbs from 0.7 to 1 in 800
    // ms, then falls back the same way.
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
                        necroBlack.copy(alpha = 0.95f),
                        necroBlackDeep.copy(alpha = 0.95f),
                    )
                ),
                // Outline with the top-right and bottom-left corners cut off.
                shape = GenericShape { size, _ ->
                    val cut = 8.dp.value * 2.5f
                    // cut is the bare number 20, not converted from dp, so the shape cuts 20 px
                    // whatever the density. For a 200×40 size the points are (0,0), (180,0),
                    // (200,20), (200,40), (20,40), (0,20).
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
                color = necroSuccess.copy(alpha = pulse),
                shape = GenericShape { size, _ ->
                    val cut = 8.dp.value * 2.5f
                    // This path must stay identical to the background path, or the outline and the
                    // fill stop lining up at the cut corners.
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
                .background(necroSuccess.copy(alpha = pulse), CircleShape),
        )
        Spacer(Modifier.width(8.dp))
        Text(
            "// PLACEMENT",
            color = necroDust,
            fontSize = 10.sp,
            fontWeight = FontWeight.W700,
            letterSpacing = 1.5.sp,
        )
        Spacer(Modifier.width(6.dp))
        Text(
            type.name.uppercase(),
            color = necroSuccess,
            fontSize = 13.sp,
            fontWeight = FontWeight.W900,
            letterSpacing = 1.5.sp,
        )
        Spacer(Modifier.width(8.dp))
        IconButton(
            onClick = onClick,
            modifier = Modifier
                .size(28.dp)
                .border(
                    0.5.dp,
                    necroBlood.copy(alpha = 0.7f),
                    RoundedCornerShape(2.dp),
                ),
        ) {
            androidx.compose.material3.Icon(
                imageVector = Icons.Default.Settings,
                contentDescription = "cancel",
                tint = necroBlood,
                modifier = Modifier.size(14.dp),
            )
        }
    }
}
