/*
 * Gson type token that keeps the List<AbonoDto> element type at runtime.
 */
package com.lorsario.cobrosnative1.data

import com.lorsario.cobrosnative1.data.remote.AbonoDto
import com.google.gson.reflect.TypeToken

class UpdateLocalLoanWithAbonoAbonosType : TypeToken<List<AbonoDto>>()
