/*
 * Shows a cobro's nombre_cobro as 18sp text inside a row. When nombre_cobro is null, it shows
 * "Ruta" followed by the cobro's id instead, so every entry still has a label.
 */
package com.lorsario.cobrosnative1.ui.login

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.CobroSimpleDto

internal class SelectCobroLabel(private val cobro: CobroSimpleDto) {
    @Composable
    operator fun RowScope.invoke() {
        Text(
            text = cobro.nombre_cobro ?: "Ruta ${cobro.id}",
            fontSize = 18.sp,
        )
    }
}
