/*
 * Renders a loan's detail summary as labeled cards and, separately, the action buttons beneath it.
 * No dialog is drawn here: taps only set MutableState<Boolean> flags that the caller owns.
 * LoanDetailItemContent reads one PrestamoDetalleData and uses "-" or "0" for any missing field.
 * LoanDetailActions reads state the caller passes in and shows error and info messages, a confirm
 * button and a fine button. The confirm button checks the selected installments against the
 * outstanding debt before it raises the confirm flag.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.content.Context
import android.widget.Toast
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData

/**
 * Pure display of one loan; its only side effects are the three flags it sets when the user taps a
 * card.
 */
@Composable
internal fun LoanDetailItemContent(
    data: PrestamoDetalleData,
    showMultaListDialog: MutableState<Boolean>,
    showAbonoHistoryDialog: MutableState<Boolean>,
    showAbonoDialog: MutableState<Boolean>
) {
    Column(
        verticalArrangement = Arrangement.spacedBy(8.dp),
        horizontalAlignment = Alignment.Start
    ) {
        // Loan Code Header
        if (!data.codigo_prestamo.isNullOrEmpty()) {
            Text(
                text = "Código Préstamo: ${data.codigo_prestamo}",
                color = Color(0xFF0F172A),
                fontWeight = FontWeight.Bold,
                modifier = Modifier.padding(bottom = 4.dp)
            )
        }

        // Row 1: Fecha + Valor Préstamo
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            DetailCard(
                label = "Fecha",
                value = data.fecha_prestamo ?: "-",
                modifier = Modifier.weight(1f)
            )
            DetailCard(
                label = "Valor Préstamo",
                value = data.monto ?: "0",
                modifier = Modifier.weight(1f)
            )
        }

        // Row 2: Saldo Pendiente (Full width)
        val multas = data.multas_list
        // The fines indicator is shown only when multas_list is non-null and non-empty; tapping it
        // sets showMultaListDialog.
        DetailCard(
            label = "Saldo Pendiente (Cuanto Debe)",
            value = data.deuda ?: "0",
            modifier = Modifier.fillMaxWidth(),
            isHighlighted = true,
            hasFines = !multas.isNullOrEmpty(),
            onFinesClicked = { showMultaListDialog.value = true }
        )

        // Row 3: Finaliza + Atraso
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            DetailCard(
                label = "Finaliza",
                value = data.fecha_terminar ?: "-",
                modifier = Modifier.weight(1f)
            )
            // Calculate days overdue if not provided directly
            val diasAtraso = data.dias_atraso ?: 0
            // A dias_atraso that is null, zero or negative falls back to a count computed from
            // cuotas_list. A null list becomes an empty one. A given value of 3 is shown as "3
            // días".
            val finalDia = if (diasAtraso > 0) diasAtraso else {
                calculateDaysOverdue(data.cuotas_list.orEmpty())
            }
            DetailCard(
                label = "Atraso",
                value = "$finalDia días",
                modifier = Modifier.weight(1f)
            )
        }

        // Row 4: Diario + Total Abonos
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top
        ) {
            DetailCard(
                label = "Diario",
                value = data.valor_cuota ?: "0",
                modifier = Modifier.weight(1f)
            )
            
            // Calculate total abonos
            val totalAbonos = remember(data) {
                // Each payment amount string goes through parseCurrency and the results are
                // summed, so a null list gives a total of 0. Because the value is remembered with
                // data as the key, the sum is recomputed only when a different data value arrives.
                data.abonos_list.orEmpty().sumOf { abono ->
                    parseCurrency(abono.monto)
                }
            }
            // Tapping anywhere on the card opens the payment history through clickable, while
            // onAbonoClicked sets a separate flag for adding a payment.
            DetailCard(
                label = "Total Abonos",
                value = formatCurrency(totalAbonos),
                modifier = Modifier
                    .weight(1f)
                    .clickable { showAbonoHistoryDialog.value = true },
                onAbonoClicked = {
                    showAbonoDialog.value = true
                }
            )
        }
    }
}

/**
 * Holds no state of its own. Every value is a State or list passed in by the caller, so what is
 * shown follows the caller's updates on recomposition.
 */
internal class LoanDetailActions(
    private val selectedCuotas: SnapshotStateList<Int>,
    private val loanDetail: State<PrestamoDetalleData?>,
    private val context: Context,
    private val actionError: State<String?>,
    private val actionMessage: State<String?>,
    private val actionLoading: State<Boolean>,
    private val showConfirmDialog: MutableState<Boolean>,
    private val showMultaDialog: MutableState<Boolean>
) {
    /**
     * Declared as a LazyItemScope extension, so it must be called inside a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Spacer(modifier = Modifier.height(8.dp))
        // The error and the message are checked independently, so both can show at once.
        if (actionError.value != null) {
            Text(actionError.value ?: "", color = Color.Red, fontSize = 12.sp)
        }
        if (actionMessage.value != null) {
            Text(actionMessage.value ?: "", color = Color(0xFF22C55E), fontSize = 12.sp)
        }

        Spacer(modifier = Modifier.height(8.dp))
        // Enabled only while at least one installment is selected and no action is loading. The
        // remembered click lambda holds the State object itself, so it reads the current loan
        // detail at click time.
        Button(
            onClick = remember(loanDetail, context) { { confirmCuotas(selectedCuotas, context, loanDetail, showConfirmDialog) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = selectedCuotas.isNotEmpty() && !actionLoading.value,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF22C55E))
        ) {
            // The label content is chosen from actionLoading.
            with(LoanConfirmButtonLabel(actionLoading)) { Content() }
        }

        Spacer(modifier = Modifier.height(12.dp))
        // Unlike the confirm button, this one does not depend on the selection; it is disabled
        // only while loading.
        Button(
            onClick = remember { { setLoanDetailShowMulta(showMultaDialog, true) } },
            modifier = Modifier.fillMaxWidth(),
            enabled = !actionLoading.value,
            colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
        ) {
            AddMultaButtonLabel()
        }

        Spacer(modifier = Modifier.height(24.dp))
    }

    /**
     * Assumes every selected installment is worth valor_cuota. For example, a valor_cuota of "50"
     * with 3 selected gives 150. If the debt is 120, a toast is shown and nothing else happens. If
     * the debt is 150, the confirm flag is set.
     */
    private fun confirmCuotas(
        selectedCuotas: SnapshotStateList<Int>,
        context: Context,
        loanDetail: State<PrestamoDetalleData?>,
        showConfirmDialog: MutableState<Boolean>
    ) {
        val valorCuotaStr = loanDetail.value?.valor_cuota
        val valorCuota = parseCurrency(valorCuotaStr)
        val montoSeleccionado = valorCuota * selectedCuotas.size
        val saldoActual = parseCurrency(loanDetail.value?.deuda)
        // Reject a selection worth more than the outstanding debt, allowing a small rounding tolerance
        if (montoSeleccionado > saldoActual + 0.01) {
            // String.format without a locale uses the device default, so the decimal separator in
            // the toast can vary.
            val montoStr = String.format("%.2f", montoSeleccionado)
            val saldoStr = String.format("%.2f", saldoActual)
            Toast.makeText(
                context,
                "El valor de las cuotas seleccionadas ($montoStr) excede la deuda actual ($saldoStr)",
                Toast.LENGTH_SHORT
            ).show()
            return
        }
        // Reached only when the selection does not exceed the debt; the confirmation itself
        // happens wherever this flag is observed.
        setLoanDetailShowConfirm(showConfirmDialog, true)
    }
}
