/*
 * Captures Map<String, List<Int>> so Gson keeps the integer list values typed.
 */
package com.lorsario.cobrosnative1.data

import com.google.gson.reflect.TypeToken

private class SaveCustomRouteOrderTypeToken : TypeToken<Map<String, List<Int>>>()
