/*
 * Maps a Preferences flow to user names by collecting the source through UserNameValueCollector,
 * so each snapshot emits one name, repeats included.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.Preferences
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class UserNameValueFlow(
  private val flow: Flow<Preferences>,
) : Flow<String?> {
  override suspend fun collect(collector: FlowCollector<String?>) {
    flow.collect(UserNameValueCollector(collector))
  }
}
