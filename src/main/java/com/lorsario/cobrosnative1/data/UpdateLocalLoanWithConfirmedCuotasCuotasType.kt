/*
 * Gson type token that keeps the List<CuotaDto> element type at runtime.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.google.gson.reflect.TypeToken

class UpdateLocalLoanWithConfirmedCuotasCuotasType : TypeToken<List<CuotaDto>>()
