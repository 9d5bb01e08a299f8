package com.pelvevex.app.game

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevex.app.R
import com.pelvevex.app.api.model.Building
import com.pelvevex.app.api.model.BuildingType
import com.pelvevex.app.ui.tactical.TacticalActionButton
import com.pelvevex.app.ui.tactical.TacticalFrame
import com.pelvevex.app.ui.theme.necroBlack
import com.pelvevex.app.ui.theme.necroBlackDeep
import com.pelvevex.app.ui.theme.necroBlood
import com.pelvevex.app.ui.theme.necroBone
import com.pelvevex.app.ui.theme.necroBoneMuted
import com.pelvevex.app.ui.theme.necroDust
import com.pelvevex.app.ui.theme.necroOrange
import com.pelvevex.app.ui.theme.necroRust
import com.pelvevex.app.ui.theme.necroSuccess
import com.pelvevex.app.ui.theme.necroYellow

@Composable
private fun SelectedBuildingCard(
    building: Building,
    selected: Boolean,
    onFirst: () -> Unit,
    onSecond: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Sans PV max connus, la carte est considérée en pleine santé.
    val ratio = if (building.hp_max > 0) building.hp.toFloat() / building.hp_max else 1f
    // Strict thresholds: above 0.6 is healthy and above 0.3 is wounded. For example, 50/100 gives
    // 0.5, which is yellow, and exactly 0.6 is also yellow. An hp_max of 0 gives 1 and shows as
    // healthy.
    val accent = when {
        ratio > 0.6f -> necroSuccess
        ratio > 0.3f -> necroYellow
        else -> necroBlood
    }
    // Border and warning share the health accent, so the frame colour alone signals the building's
    // state.
    com.pelvevex.app.ui.tactical.TacticalFrame(
        modifier = modifier
            .fillMaxWidth()
            .height(160.dp),
        borderColor = accent,
        cornerSize = 12.dp,
        warningColor = accent,
    ) {
        SelectedBuildingCardContent(
            building = building,
            onFirst = onFirst,
            selected = selected,
            onSecond = onSecond,
            accent = accent,
        )
    }
}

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
                Brush.verticalGradient(listOf(necroBlack, necroBlackDeep)),
            )
            .border(
                width = 0.5.dp,
                color = necroRust.copy(alpha = 0.4f),
                shape = RoundedCornerShape(0.dp),
            )
            .padding(horizontal = 8.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Each button takes weight 1f, so the three split the bar width equally whatever their
        // label length.
        com.pelvevex.app.ui.tactical.TacticalActionButton(
            label = "CONSTRUIRE",
            icon = painterResource(id = R.drawable.ic_kenney_target),
            accent = necroSuccess,
            onClick = onBuild,
            modifier = Modifier.weight(1f),
        )
        com.pelvevex.app.ui.tactical.TacticalActionButton(
            label = "NUITS",
            icon = painterResource(id = R.drawable.ic_kenney_warning),
            accent = necroOrange,
            onClick = onNight,
            modifier = Modifier.weight(1f),
        )
        com.pelvevex.app.ui.tactical.TacticalActionButton(
            label = "MENU",
            icon = painterResource(id = R.drawable.ic_kenney_gear),
            accent = necroYellow,
            onClick = onMenu,
            modifier = Modifier.weight(1f),
        )
    }
}

@Composable
private fun BuildSheetContent(
    buildingTypes: List<BuildingType>,
    selectedIndex: Int,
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
            color = necroBone,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(8.dp))
        // An empty catalogue shows a message instead of an empty list.
        if (buildingTypes.isEmpty()) {
            Text(
                "Catalogue indisponible.",
                color = necroDust,
                fontSize = 12.sp,
            )
        } else {
            androidx.compose.foundation.lazy.LazyColumn(
                // Hauteur bornée ; au-delà de 360 dp, la liste défile.
                modifier = Modifier.height(360.dp),
                contentPadding = PaddingValues(vertical = 4.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keys come from the type id, so ids must be unique in the list because duplicate
                // keys make the lazy list throw. Keying by id keeps each row's state with its type
                // when the list changes order.
                items(buildingTypes.size, key = { buildingTypes[it].id }) { idx ->
                    val t = buildingTypes[idx]
                    // Selection is matched by position, not by type. An out-of-range selectedIndex
                    // such as -1 highlights no row, and a reordered list moves the highlight to
                    // whatever type now sits at that index.
                    val isSel = idx == selectedIndex
                    val accent = if (isSel) necroSuccess else necroBone
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .heightIn(min = 54.dp)
                            .background(
                                if (isSel) necroSuccess.copy(alpha = 0.10f) else necroBlackDeep,
                            )
                            .border(
                                width = 0.5.dp,
                                color = if (isSel) necroSuccess else necroBoneMuted,
                            )
                            .clickable { onSelect(t) }
                            .padding(horizontal = 8.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // SrcIn keeps only the sprite's alpha and fills it with the accent, so
                        // every sprite shows as a single-colour silhouette that turns green when
                        // selected.
                        Image(
                            painter = painterResource(
                                id = com.pelvevex.app.ui.assets.BuildingSprite.drawableFor(t.id),
                            ),
                            contentDescription = t.name,
                            modifier = Modifier.size(40.dp),
                            contentScale = ContentScale.Fit,
                            colorFilter = androidx.compose.ui.graphics.ColorFilter.tint(
                                accent,
                                androidx.compose.ui.graphics.BlendMode.SrcIn,
                            ),
                        )
                        // The text column takes the width left after the fixed 40 dp sprite and
                        // the 8 dp gap.
                        Column(Modifier.weight(1f)) {
                            Text(
                                t.name.uppercase(),
                                color = if (isSel) necroSuccess else necroBone,
                                fontSize = 14.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            // Long descriptions are cut at two lines so rows stay compact within
                            // the 360 dp list.
                            Text(t.description, color = necroDust, fontSize = 11.sp, maxLines = 2)
                        }
                    }
                }
            }
        }
    }
}
