/*
 * Stores the given string under TokenStore.keyUltimaLiquidada on the passed MutablePreferences;
 * any existing value under that key is overwritten.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveUltimaLiquidadaBlock(private val value: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
            mutablePreferences.set(TokenStore.keyUltimaLiquidada, value)
    }
}
