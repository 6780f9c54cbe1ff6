/*
 * Internal TypeToken giving Gson the List<AbonoDto> type for deserialization.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.AbonoDto
import com.google.gson.reflect.TypeToken

internal class ResultsAbonosTypeToken : TypeToken<List<AbonoDto>>()
