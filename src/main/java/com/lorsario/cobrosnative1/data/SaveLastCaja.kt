/*
 * Stores the caja amount as its Double text form, for example 1500.5 becomes "1500.5", under
 * keyLastCaja.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveLastCaja(private val amount: Double) {
  suspend operator fun invoke(preferences: MutablePreferences) {
    preferences[TokenStore.keyLastCaja] = amount.toString()
  }
}
