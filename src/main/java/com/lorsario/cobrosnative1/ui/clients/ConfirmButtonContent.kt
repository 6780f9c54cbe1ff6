/*
 * Fills a button row with either a 24 dp progress spinner or the white confirm label, depending on
 * a loading flag the caller owns.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

@Composable
fun RowScope.ConfirmButtonContent(loading: State<Boolean>) {
    // Reading loading.value during composition makes this recompose when the caller's State
    // changes, swapping label and spinner.
    if (loading.value) {
        CircularProgressIndicator(modifier = Modifier.size(24.dp))
    } else {
        Text("Confirmar Cuenta", color = Color.White)
    }
}
