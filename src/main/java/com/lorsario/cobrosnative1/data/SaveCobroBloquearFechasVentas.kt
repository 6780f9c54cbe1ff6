/*
 * Writes the given flag under TokenStore.keyCobroBloquearFechas into the preferences passed in;
 * SaveCobroInfo removes this entry when the cobro changes.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

/** Marcador de bloqueo de fechas activo. */
internal class SaveCobroBloquearFechasVentas(private val flag: Boolean) {
  suspend operator fun invoke(preferences: MutablePreferences) {
    preferences[TokenStore.keyCobroBloquearFechas] = flag
  }
}
