/*
 * Stores the given json string under TokenStore.keyManualRouteOrder, as a suspend block that edits
 * the MutablePreferences passed to it.
 */
package com.lorsario.cobrosnative1.data

import androidx.datastore.preferences.core.MutablePreferences

internal class SaveManualRouteOrderBlock(private val json: String) : suspend (MutablePreferences) -> Unit {
    override suspend fun invoke(mutablePreferences: MutablePreferences) {
            mutablePreferences.set(TokenStore.keyManualRouteOrder, json)
    }
}
