/*
 * Writes two entries into the passed MutablePreferences in one call: the current epoch-millisecond
 * time under keyLastPasswordAuth and the password under keyCachedPassword.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SavePasswordAuthBlock(private val password: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
            mutablePreferences.set(TokenStore.keyLastPasswordAuth, System.currentTimeMillis())
            mutablePreferences.set(TokenStore.keyCachedPassword, password)
    }
}
