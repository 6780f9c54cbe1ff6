/*
 * Forwards the keyUserName value, null if unset, from each Preferences emission to the wrapped
 * collector, just as UserNameCollector does.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.FlowCollector

internal class UserNameValueCollector(
  private val collector: FlowCollector<String?>,
) : FlowCollector<Preferences> {
  override suspend fun emit(value: Preferences) {
    collector.emit(value[TokenStore.keyUserName])
  }
}
