/*
 * Holds one remote record: an Int id plus nullable monto and fecha_registro strings.
 */
package com.lorsario.cobrosnative1.data.remote

data class AbonoDto(
    val id: Int,
    val monto: String?,
    val fecha_registro: String?
)
