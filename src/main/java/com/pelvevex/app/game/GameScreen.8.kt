package com.pelvevex.app.game

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.VolumeOff
import androidx.compose.material.icons.filled.VolumeUp
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Slider
import androidx.compose.material3.SliderDefaults
import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.pelvevex.app.audio.AudioController
import com.pelvevex.app.ui.theme.NecroAsh
import com.pelvevex.app.ui.theme.NecroBlack
import com.pelvevex.app.ui.theme.NecroBlood
import com.pelvevex.app.ui.theme.NecroBone
import com.pelvevex.app.ui.theme.NecroDust
import com.pelvevex.app.ui.theme.NecroRust
import com.pelvevex.app.ui.theme.NecroSuccess
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Menu sheet with the audio settings and the logout button. It works with or without an audio
 * controller; without one, the controls show the fallback values and do nothing.
 */
@Composable
private fun MenuSheetContent(onLogout: () -> Unit) {
    // AudioController.getOrNull peut renvoyer null.
    // Si null, les toggles restent sans effet (defaut non muet + volume 0.6).
    val audioController = remember { AudioController.getOrNull() }
    // Unlike collectAsState, stops collecting when the lifecycle drops below STARTED.
    val muted: StateFlow<Boolean> = audioController?.muted ?: MutableStateFlow(false)
    val mutedState = muted.collectAsStateWithLifecycle()
    // The fallback is the volume shown when there is no controller. It is displayed as "60%".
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
            // The switch shows "sound on", so it is the inverse of muted. checked = !isMuted, and
            // a new value `it` is stored as setMuted(!it). Flipping one side without the other
            // reverses the control.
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
            // This reads the same muted state as the switch, so the slider is disabled as soon as
            // the sound is muted, and the volume is left unchanged.
            val isMutedNow by mutedState
            // The slider is fully controlled: its position comes only from the volume flow. A drag
            // moves the thumb only once the controller publishes the new value. With no
            // controller, the thumb stays at 0.6.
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
            // toInt truncates toward zero rather than rounding, e.g. 0.666 * 100 = 66.6 shows
            // "66%". The range 0f..1f keeps the label between 0% and 100%.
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

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(NecroBlood, RoundedCornerShape(4.dp))
                .clickable {
                    // The click sound is requested before the logout callback runs. If there is no
                    // controller, nothing plays, but logout still happens.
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
