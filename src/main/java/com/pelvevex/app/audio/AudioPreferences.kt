package com.pelvevex.app.audio

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.floatPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/**
 * Persists the audio mute, volume and haptic preferences to a dedicated
 * DataStore file ({@code pelvevex_audio}).
 */
class AudioPreferences(context: Context) {

    /**
     * The application context keeps the DataStore from holding onto an activity.
     */
    private val ds = context.applicationContext.audioDataStore

    /** Whether playback is muted. Default false. */
    val mutedFlow: Flow<Boolean> = ds.data.map { it[KEY_MUTED] ?: false }

    /** Playback volume on a 0f..1f scale. Default 0.6. */
    val volumeFlow: Flow<Float> = ds.data.map { it[KEY_VOLUME] ?: 0.6f }

    /** Whether haptic feedback is enabled. Default true. */
    val hapticFlow: Flow<Boolean> = ds.data.map { it[KEY_HAPTIC] ?: true }

    suspend fun setMuted(muted: Boolean) {
        ds.edit { it[KEY_MUTED] = muted }
    }

    suspend fun setVolume(v: Float) {
        // Clamps out-of-range input before storing, so 1.5 is saved as 1.0 and -0.2 as 0.0.
        ds.edit { it[KEY_VOLUME] = v.coerceIn(0f, 1f) }
    }

    suspend fun setHapticEnabled(enabled: Boolean) {
        ds.edit { it[KEY_HAPTIC] = enabled }
    }

    /**
     * These key names identify the stored values, so renaming one makes existing saved settings
     * fall back to their defaults.
     */
    private companion object {
        val KEY_MUTED = booleanPreferencesKey("audio_muted")
        val KEY_VOLUME = floatPreferencesKey("audio_volume")
        val KEY_HAPTIC = booleanPreferencesKey("audio_haptic")
    }
}

// Top-level DataStore property: declared once per process so multiple
// instances of AudioPreferences share the same handle.
internal val Context.audioDataStore by preferencesDataStore(name = "pelvevex_audio")
