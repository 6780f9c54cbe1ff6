/*
 * Gson type token that keeps the Map<String, Any?> generic type at runtime.
 */
package com.lorsario.cobrosnative1.data

import com.google.gson.reflect.TypeToken

class SyncPendingTransactionsMapType9 : TypeToken<Map<String, Any?>>()
