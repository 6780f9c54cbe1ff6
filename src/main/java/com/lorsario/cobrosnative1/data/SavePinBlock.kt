/*
 * Sets TokenStore.keyPin to the given pin on the passed MutablePreferences, replacing any value
 * already stored there.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SavePinBlock(private val pin: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
            mutablePreferences.set(TokenStore.keyPin, pin)
    }
}
