/*
 * Exposes a Preferences flow as a flow of user names: each collect wraps the downstream collector
 * in UserNameCollector and collects the source.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences

internal class UserNameFlow(
  private val flow: kotlinx.coroutines.flow.Flow<Preferences>,
) : kotlinx.coroutines.flow.Flow<String?> {
  override suspend fun collect(collector: kotlinx.coroutines.flow.FlowCollector<String?>) {
    flow.collect(UserNameCollector(collector))
  }
}
