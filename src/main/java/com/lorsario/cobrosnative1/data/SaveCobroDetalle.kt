/*
 * Stores the JSON text under keyCobroDetalle and the current epoch milliseconds under
 * keyCobroDetalleTimestamp, both on the same preferences object.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCobroDetalle(private val json: String) {
  suspend operator fun invoke(preferences: MutablePreferences) {
    preferences[TokenStore.keyCobroDetalle] = json
    preferences[TokenStore.keyCobroDetalleTimestamp] =
      System.currentTimeMillis()
  }
}
