/*
 * Internal TypeToken giving Gson List<CuotaDto> so elements decode as CuotaDto.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.google.gson.reflect.TypeToken

internal class ResultsCuotasTypeToken : TypeToken<List<CuotaDto>>()
