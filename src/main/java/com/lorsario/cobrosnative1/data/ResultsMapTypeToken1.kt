/*
 * Internal token for parsing JSON objects into Map<String, Any?> through Gson.
 */
package com.lorsario.cobrosnative1.data

import com.google.gson.reflect.TypeToken

internal class ResultsMapTypeToken1 : TypeToken<Map<String, Any?>>()
