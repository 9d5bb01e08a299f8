package com.pelvevex.app.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.pelvevex.app.api.model.BuildCost
import com.pelvevex.app.api.model.BuildingType
import com.pelvevex.app.ui.theme.NecroBlack
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroDust
import com.pelvevex.app.ui.theme.NecroRust
import com.pelvevex.app.ui.theme.NecroYellow

@Composable
private fun BuildingTypeRow(
    type: BuildingType,
    hqLevel: Int,
    onClick: () -> Unit,
) {
    // Types above the current HQ level are dimmed and not clickable.
    val enabled = hqLevel >= type.requires_hq_level
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .alpha(if (enabled) 1f else 0.4f)
            .background(NecroBlack, RoundedCornerShape(4.dp))
            .border(0.5.dp, NecroRust, RoundedCornerShape(4.dp))
            .clickable(enabled = enabled) { onClick() }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The weighted column takes the leftover width, which keeps the locked-level label at the
        // row's end.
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
        // A locked type shows the HQ level it requires.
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
 * Only positive amounts are listed, so a cost of 50 wood, 0 metal, 20 stone and 30 seconds gives
 * "50 bois / 20 pierre - 30s". When every amount and the time are zero, the result is an empty
 * string.
 */
private fun costSummary(c: BuildCost): String {
    val parts = buildList {
        if (c.wood > 0) add("${c.wood} bois")
        if (c.metal > 0) add("${c.metal} metal")
        if (c.stone > 0) add("${c.stone} pierre")
        if (c.food > 0) add("${c.food} bouffe")
    }
    // With no positive resource, the time still appears but keeps its leading separator, as in " -
    // 30s".
    val time = if (c.seconds > 0) " - ${c.seconds}s" else ""
    return parts.joinToString(" / ") + time
}
