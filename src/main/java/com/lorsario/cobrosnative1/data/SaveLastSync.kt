/*
 * Stores the caller's timestamp as a Long under keyLastSync; unlike SaveCobroDetalle, it does not
 * read the clock itself.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveLastSync(private val timestamp: Long) {
  suspend operator fun invoke(preferences: MutablePreferences) {
    preferences[TokenStore.keyLastSync] = timestamp
  }
}
