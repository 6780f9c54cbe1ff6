package com.lorsario.cobrosnative1.ui.clients

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData

/**
 * Holds the state for the action area below a loan's detail. Every field is a state holder, so the
 * UI and click handlers always read current values.
 */
internal class LoanDetailItemContent(
    private val selectedCuotas: SnapshotStateList<Int>,
    private val loanDetail: State<PrestamoDetalleData?>,
    private val context: Context,
    private val actionError: State<String?>,
    private val actionMessage: State<String?>,
    private val actionLoading: State<Boolean>,
    private val showConfirmDialog: MutableState<Boolean>,
    private val showMultaDialog: MutableState<Boolean>
) {
    @Composable
    fun LazyItemScope.Content() {
        Spacer(modifier = Modifier.height(8.dp))
        if (actionError.value != null) {
            Text(actionError.value ?: "", color = Color.Red, fontSize = 12.sp)
        }
        if (actionMessage.value != null) {
            Text(actionMessage.value ?: "", color = Color(0xFF22C55E), fontSize = 12.sp)
        }

        Spacer(modifier = Modifier.height(8.dp))
        // The selected installments are read when the button is clicked, not when the lambda is
        // remembered, so changing the selection does not need a new key.
        Button(
            onClick = remember(loanDetail, context) { { confirmCuotas(selectedCuotas, context, loanDetail, showConfirmDialog) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = selectedCuotas.isNotEmpty() && !actionLoading.value,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF22C55E))
        ) {
            LoanDetailButtonLabel(actionLoading)
        }

        Spacer(modifier = Modifier.height(12.dp))
        Button(
            onClick = remember { { setLoanDetailShowMulta(showMultaDialog, true) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !actionLoading.value,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
        ) {
            ClientsScreenLambda8()
        }

        Spacer(modifier = Modifier.height(24.dp))
    }

    private fun confirmCuotas(
        selectedCuotas: SnapshotStateList<Int>,
        context: Context,
        loanDetail: State<PrestamoDetalleData?>,
        showConfirmDialog: MutableState<Boolean>
    ) {
        val valorCuotaStr = loanDetail.value?.valor_cuota
        val valorCuota = parseCurrency(valorCuotaStr)
        // Every selected installment is priced at the same valor_cuota. For example, 150.00 × 3
        // selected = 450.00; against a deuda of 400.00 this is rejected.
        val montoSeleccionado = valorCuota * selectedCuotas.size
        val saldoActual = parseCurrency(loanDetail.value?.deuda)
        // Reject a selection worth more than the outstanding debt, allowing a small rounding tolerance
        if (montoSeleccionado > saldoActual + 0.01) {
            // String.format uses the default locale, so the decimal separator in the toast may be
            // a comma.
            val montoStr = String.format("%.2f", montoSeleccionado)
            val saldoStr = String.format("%.2f", saldoActual)
            Toast.makeText(
                context,
                "El valor de las cuotas seleccionadas ($montoStr) excede la deuda actual ($saldoStr)",
                Toast.LENGTH_SHORT
            ).show()
            // Returning here leaves the confirm dialog closed.
            return
        }
        setLoanDetailShowConfirm(showConfirmDialog, true)
    }
}
