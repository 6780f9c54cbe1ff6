/*
 * Saves the current cobro id as text and, when not null, its name, first clearing the previous
 * cobro's cached entries if the id changed.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveCobroInfo(private val id: Int, private val nombre: String?) {
  suspend operator fun invoke(preferences: MutablePreferences) {
    // An absent or non-numeric stored id counts as 0, so saving id 0 over such a value clears
    // nothing.
    val previousId =
      preferences[TokenStore.keyCobroId]?.toIntOrNull() ?: 0
    // Si cambia el cobro, se descartan los datos guardados del anterior.
    if (previousId != id) {
      preferences.remove(TokenStore.keyLastCaja)
      preferences.remove(TokenStore.keyUltimaLiquidada)
      preferences.remove(TokenStore.keyCobroDetalle)
      preferences.remove(TokenStore.keyCobroDetalleTimestamp)
      preferences.remove(TokenStore.keyCurrencySymbol)
      preferences.remove(TokenStore.keyCobroBloquearFechas)
    }
    preferences[TokenStore.keyCobroId] = id.toString()
    // A null nombre leaves any stored name in place, even after the id changed.
    if (nombre != null) preferences[TokenStore.keyCobroNombre] = nombre
  }
}
