/*
 * Keeps the theme, font step, line-number toggle and storage cap in the app's single "settings"
 * DataStore and exposes them together as one Settings flow. Each setter writes only its own key.
 */
package com.fenvazo.canon.data

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.fenvazo.canon.domain.FontSteps
import com.fenvazo.canon.domain.Settings
import com.fenvazo.canon.domain.ThemeMode
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map

/** 應用唯一的 Preferences DataStore。 */
val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

/** Persisted reading preferences and storage cap. */
class SettingsStore(private val context: Context) {
    private val kTheme = stringPreferencesKey("theme")
    private val kFont = intPreferencesKey("fontStep")
    private val kLines = booleanPreferencesKey("lineNumbers")
    private val kCap = intPreferencesKey("storageCapMb")

    // Missing keys fall back to defaults. A stored theme string that matches no ThemeMode name
    // reads as AUTO rather than throwing.
    val settings: Flow<Settings> = context.dataStore.data.map { p ->
        Settings(
            theme = p[kTheme]?.let { runCatching { ThemeMode.valueOf(it) }.getOrDefault(ThemeMode.AUTO) } ?: ThemeMode.AUTO,
            fontStep = FontSteps.fromStored(p[kFont]),
            lineNumbers = p[kLines] ?: false,
            storageCapMb = p[kCap] ?: Settings().storageCapMb,
        )
    }

    // Stores the enum name, which the settings flow parses back with valueOf.
    suspend fun setTheme(t: ThemeMode) = context.dataStore.edit { it[kTheme] = t.name }
    // The step is clamped before it is written, so the stored value stays within FontSteps' range.
    suspend fun setFontStep(i: Int) = context.dataStore.edit { it[kFont] = FontSteps.clamp(i) }
    suspend fun setLineNumbers(b: Boolean) = context.dataStore.edit { it[kLines] = b }
    suspend fun setStorageCap(mb: Int) = context.dataStore.edit { it[kCap] = mb }
}
