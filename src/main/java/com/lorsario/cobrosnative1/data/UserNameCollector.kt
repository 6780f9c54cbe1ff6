/*
 * Lets a collector of strings receive whole Preferences snapshots, forwarding only the keyUserName
 * value, or null when that key is absent.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences

internal class UserNameCollector(
  private val collector: kotlinx.coroutines.flow.FlowCollector<String?>,
) : kotlinx.coroutines.flow.FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    collector.emit(value[TokenStore.keyUserName])
  }
}
