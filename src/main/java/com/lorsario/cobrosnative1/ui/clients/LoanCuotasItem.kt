/*
 * Lays out a loan's installments as a grid of four cells per row, sorted by installment number,
 * and updates the caller's shared selection list on each click. Selecting a cell also adds every
 * earlier unpaid cell. Clearing a cell also removes every later one. The list is snapshot state,
 * so cells recompose when it changes.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData

class LoanCuotasItem(
    private val data: PrestamoDetalleData,
    private val selectedCuotas: SnapshotStateList<Int>,
    private val cuotaColors: Map<Int, Color>
) {

    @Composable
    fun LazyItemScope.Content() {
        // A null installment list yields an empty grid.
        val cuotas = data.cuotas_list ?: emptyList()
        // The sort runs again only when a different list instance arrives.
        val sortedCuotas = remember(cuotas) { cuotas.sortedBy { it.numero_cuota } }
        // For example, ten installments give rows of 4, 4 and 2.
        val rows = sortedCuotas.chunked(4)
        
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            rows.forEach { rowCuotas ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    rowCuotas.forEach { cuota ->
                        CuotaCell(
                            cuota = cuota,
                            isSelected = selectedCuotas.contains(cuota.id),
                            modifier = Modifier.weight(1f),
                            cuotaColor = cuotaColors[cuota.id],
                            onClick = {
                                val index = sortedCuotas.indexOf(cuota)
                                if (index != -1) {
                                    // An unselected click extends the selection backward, and a
                                    // selected click trims it forward.
                                    if (!selectedCuotas.contains(cuota.id)) {
                                        // Seleccionar todas las anteriores y la actual que no estén pagadas
                                        for (i in 0..index) {
                                            // Paid entries are skipped, and ids already present
                                            // are not added again, so the list holds no
                                            // duplicates.
                                            if (sortedCuotas[i].estado != "pagado" && !selectedCuotas.contains(sortedCuotas[i].id)) {
                                                selectedCuotas.add(sortedCuotas[i].id)
                                            }
                                        }
                                    } else {
                                        // Deseleccionar la actual y todas las posteriores
                                        for (i in index until sortedCuotas.size) {
                                            // Removing an id that is not in the list leaves the
                                            // list unchanged.
                                            selectedCuotas.remove(sortedCuotas[i].id)
                                        }
                                    }
                                }
                            }
                        )
                    }
                    // Pads short rows: a row of 2 gets 2 spacers, so each cell keeps a quarter of
                    // the width.
                    repeat(4 - rowCuotas.size) {
                        Spacer(modifier = Modifier.weight(1f))
                    }
                }
            }
        }
    }
}
