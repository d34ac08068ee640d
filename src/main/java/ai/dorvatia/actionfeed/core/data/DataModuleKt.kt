/*
 * Defines the preferences DataStore as a top-level Context delegate, keeping one store for that
 * file per process.
 */
@file:JvmName("DataModuleKt")

package ai.dorvatia.actionfeed.core.data

import android.content.Context

import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.preferencesDataStore

internal val Context.actionFeedPrefs: DataStore<Preferences> by preferencesDataStore(name = "actionfeed_prefs")
