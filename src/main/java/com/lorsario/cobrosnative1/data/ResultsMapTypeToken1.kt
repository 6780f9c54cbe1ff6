package com.lorsario.cobrosnative1.data

import com.google.gson.reflect.TypeToken

/**
 * With Any? values, Gson reads JSON numbers as Double unless configured otherwise.
 */
private class ResultsMapTypeToken1 : TypeToken<Map<String, Any?>>()
