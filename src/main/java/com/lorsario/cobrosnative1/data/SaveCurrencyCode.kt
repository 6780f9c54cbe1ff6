/*
 * Writes the given currency code string under TokenStore.keyCurrencyCode in the supplied
 * preferences.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCurrencyCode(private val code: String) {
  suspend operator fun invoke(preferences: MutablePreferences) {
    preferences[TokenStore.keyCurrencyCode] = code
  }
}
