/*
 * Sets TokenStore.keySid to the given sid on the passed MutablePreferences, overwriting whatever
 * that key held before.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveSidBlock(private val sid: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
            mutablePreferences.set(TokenStore.keySid, sid)
    }
}
