/*
 * Shows the confirm-installments button's content: a small white spinner while the shared loading
 * flag is true, otherwise the fixed label.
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

class LoanConfirmButtonLabel(
    private val actionLoading: State<Boolean>
) {

    @Composable
    fun RowScope.Content() {
        // Reading the State here makes this content recompose when the flag flips.
        if (actionLoading.value) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White)
        } else {
            Text("CONFIRMAR CUOTAS")
        }
    }
}
