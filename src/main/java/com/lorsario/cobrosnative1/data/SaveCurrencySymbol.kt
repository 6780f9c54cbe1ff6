/*
 * Writes the given currency symbol under keyCurrencySymbol; SaveCobroInfo removes this entry when
 * the cobro changes.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCurrencySymbol(private val symbol: String) {
  suspend operator fun invoke(preferences: MutablePreferences) {
    preferences[TokenStore.keyCurrencySymbol] = symbol
  }
}
