package ai.dorvatia.actionfeed.core.data

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Preferences-DataStore wrapper for session-adjacent flags:
 *  - **Session presence:** A cheap boolean hint of whether a session exists.
 *  - **Last-used theme:** The name of the theme last set.
 */
@Singleton
class SessionPrefs @Inject constructor(
    private val store: DataStore<Preferences>,
) {
    // ---- Session presence ----
    suspend fun isSessionPresent(): Boolean =
        store.data.first()[Keys.SESSION_PRESENT] ?: false

    suspend fun setSessionPresent(present: Boolean) {
        store.edit { it[Keys.SESSION_PRESENT] = present }
    }

    /** Remove the session-present marker explicitly. */
    suspend fun clearSessionMarkers() {
        // Removing the key leaves no entry, so isSessionPresent falls back to false, the same
        // result as setSessionPresent(false).
        store.edit { it.remove(Keys.SESSION_PRESENT) }
    }

    // ---- Last-used theme ----
    val lastTheme: Flow<String?> = store.data.map { it[Keys.LAST_THEME] }

    /**
     * Collectors of lastTheme get the new name once this edit commits.
     */
    suspend fun setLastTheme(theme: String) {
        store.edit { it[Keys.LAST_THEME] = theme }
    }

    private object Keys {
        /**
         * These names are the keys stored on disk, so renaming one makes previously saved values
         * unreadable.
         */
        val SESSION_PRESENT = booleanPreferencesKey("session_present")
        val LAST_THEME = stringPreferencesKey("last_theme")
    }
}
