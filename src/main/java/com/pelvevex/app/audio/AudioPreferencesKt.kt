@file:JvmName("AudioPreferencesKt")

package com.pelvevex.app.audio

import android.content.Context
import androidx.datastore.preferences.preferencesDataStore

// Top-level DataStore property: declared once per process so multiple
// instances of AudioPreferences share the same handle.
internal val Context.audioDataStore by preferencesDataStore(name = "pelvevex_audio")
