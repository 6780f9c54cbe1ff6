/*
 * Writes the given name under TokenStore.keyUserName into the passed MutablePreferences, replacing
 * any earlier stored value.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveUserNameBlock(private val name: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
            mutablePreferences.set(TokenStore.keyUserName, name)
    }
}
