package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData

/**
 * This composable only ever sets the three dialog flags to true and never back to false, so the
 * caller that owns the states must close them.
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
            // Missing dates show "-", but missing amounts below show "0".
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
        // The fines action is offered only when multas_list is non-null and has at least one
        // entry.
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
            // A reported delay of 0 or less (or null) is treated as missing and recomputed from
            // the installments. So a server value of 0 can still show a delay derived from
            // cuotas_list.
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
                // The sum is cached per data value and is only recomputed when data changes. A
                // null abonos_list gives an empty sum.
                data.abonos_list.orEmpty().sumOf { abono ->
                    parseCurrency(abono.monto)
                }
            }
            // Tapping the card body opens the payment history, while onAbonoClicked opens the
            // new-payment dialog.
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
