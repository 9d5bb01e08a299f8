package com.pelvevex.app.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvevex.app.api.model.Night
import com.pelvevex.app.ui.theme.NecroBlack
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroDust
import com.pelvevex.app.ui.theme.NecroOrange
import com.pelvevex.app.ui.theme.NecroRust
import com.pelvevex.app.ui.theme.NecroSuccess
import com.pelvevex.app.ui.theme.NecroYellow

@Composable
private fun NightsSheetContent(nights: List<Night>, onSelect: (Int) -> Unit) {
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
        Text("NUITS RECENTES", color = NecroBone, fontSize = 16.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(8.dp))
        if (nights.isEmpty()) {
            Text("Aucune nuit simulee pour l'instant.", color = NecroDust, fontSize = 12.sp)
        } else {
            // The fixed height bounds the list, because a lazy list that gets unbounded height,
            // such as inside a scrolling parent, throws.
            LazyColumn(
                modifier = Modifier.height(320.dp),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                // Keys must be unique, so two nights with the same id make the lazy list throw.
                // Stable keys keep each row's state tied to its night when the list changes order.
                items(nights, key = { it.id }) { night ->
                    NightRow(night) { onSelect(night.id) }
                }
            }
        }
    }
}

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
        // The weight gives the text the leftover width, which keeps the result label at the right
        // edge.
        Column(modifier = Modifier.weight(1f)) {
            Text("Nuit #${night.night_number}", color = NecroBone, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Text("${night.zombies_killed} / ${night.horde_size} zombies tues", color = NecroDust, fontSize = 10.sp)
        }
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
