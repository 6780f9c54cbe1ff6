/*
 * Stores the given ETag string under TokenStore.keyETag in the supplied preferences, replacing any
 * earlier value.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveETag(private val etag: String) {
  suspend operator fun invoke(preferences: MutablePreferences) {
    preferences[TokenStore.keyETag] = etag
  }
}
