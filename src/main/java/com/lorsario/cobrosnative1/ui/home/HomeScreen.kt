/*
 * Shows a dashboard from values passed in and reports every tap through its callbacks. Apart from
 * scroll position, the only state it keeps is whether the route dialog is open. Amounts in the
 * results card go through CurrencyUtils.formatCurrency with one symbol and code for the whole
 * card, taken from todayResults or from fixed fallbacks. Buttons either switch the bottom tab
 * through onTabSelected or call a callback that opens another screen. The route button only opens
 * the dialog, and the dialog's options do the navigating. The four label lambdas at the end are
 * handed straight to Button and TextButton as content.
 */
package com.lorsario.cobrosnative1.ui.home

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.BottomTab
import com.lorsario.cobrosnative1.data.model.ResultsData
import com.lorsario.cobrosnative1.utils.CurrencyUtils
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import androidx.compose.foundation.layout.RowScope

/**
 * Home: greeting, today's totals, last sync and the buttons that open the other screens. The route
 * button opens a dialog with map, list and nearest client.
 */
@Composable
fun HomeScreen(
    userName: String?,
    todayResults: ResultsData?,
    lastSyncTime: Long?,
    onTabSelected: (BottomTab) -> Unit,
    onOpenClientsMap: () -> Unit,
    onOpenPendingList: () -> Unit,
    onNavigateToNextClient: () -> Unit,
    onAddExpense: () -> Unit,
    onOpenDelinquentList: () -> Unit,
    onOpenManualRoute: () -> Unit,
    onOpenCustomRoute: () -> Unit,
    onOpenSystemStatus: () -> Unit
) {
    // Plain remember, so the dialog is closed again whenever this composable leaves the
    // composition and returns.
    var showRouteDialog by remember { mutableStateOf(false) }
    // Fallbacks used while todayResults is null, so the card's zero amounts are still formatted
    // with a currency.
    val symbol = todayResults?.currencySymbol ?: "$"
    val code = todayResults?.currencyCode ?: "COP"

    if (showRouteDialog) {
        // Each option closes the dialog before opening its screen.
        AlertDialog(
            onDismissRequest = { showRouteDialog = false },
            title = { Text("Ruta de cobro", fontWeight = FontWeight.Bold) },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { showRouteDialog = false; onOpenClientsMap() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0575E6)),
                        content = verMapaButtonContent
                    )
                    Button(
                        onClick = { showRouteDialog = false; onOpenPendingList() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
                        content = verListaButtonContent
                    )
                    Button(
                        onClick = { showRouteDialog = false; onNavigateToNextClient() },
                        modifier = Modifier.fillMaxWidth(),
                        colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFF97316)),
                        content = verCercanosButtonContent
                    )
                }
            },
            confirmButton = {
                TextButton(onClick = { showRouteDialog = false }, content = cancelarButtonContent)
            },
            containerColor = Color.White,
            titleContentColor = Color.Black,
            textContentColor = Color.Black
        )
    }

    // The 16 dp padding comes after verticalScroll, so it is part of the scrolled content and the
    // last button ends 16 dp above the bottom when scrolled to the end.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color(0xFF020617))
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically
        ) {
            // weight(1f) lets the greeting take all the width beside the profile icon, which keeps
            // the icon at the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text("Hola,", color = Color(0xFFCBD5E1), fontSize = 14.sp)
                // A null name shows an empty line rather than removing it, so the layout stays the
                // same.
                Text(userName ?: "", color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.Bold)
                // The cobro name appears only when the results carry one.
                todayResults?.cobroName?.let { Text(it, color = Color(0xFF10B981), fontSize = 14.sp) }
            }
            // Profile is a bottom tab, so this switches tabs instead of opening a screen.
            IconButton(onClick = { onTabSelected(BottomTab.PROFILE) }) {
                Icon(Icons.Filled.Person, contentDescription = "Perfil", tint = Color.White)
            }
        }

        // Today's totals as calculateResults gives them; zeros until results arrive.
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(8.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White)
        ) {
            Column {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .background(Color(0xFF0575E6))
                        .padding(10.dp),
                    horizontalArrangement = Arrangement.Center
                ) {
                    Text("Resultados de Hoy", color = Color.White, fontWeight = FontWeight.Bold)
                }
                Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // One row per summary entry, in the list's order; with no results no rows are
                    // drawn, and only the cash and visit lines remain.
                    todayResults?.dailySummary?.forEach { item ->
                        Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                            Text(item.label, color = Color.Black, fontWeight = FontWeight.Medium)
                            Text(CurrencyUtils.formatCurrency(item.amount, symbol, code), color = Color(0xFF0F172A), fontWeight = FontWeight.Bold)
                        }
                    }
                    Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                        Text("Caja Actual", color = Color.Black, fontWeight = FontWeight.Medium)
                        // The current cash uses the same symbol and code as the summary rows and
                        // shows 0.0 when results are missing.
                        Text(CurrencyUtils.formatCurrency(todayResults?.cajaActual ?: 0.0, symbol, code), color = Color(0xFF0F172A), fontWeight = FontWeight.Bold)
                    }
                    // With 3 visited of 10 clients this reads "3 cliente(s) visitado(s) de (10)";
                    // missing results give 0 of 0.
                    Text(
                        "${todayResults?.visitedClientsCount ?: 0} cliente(s) visitado(s) de (${todayResults?.totalClientsCount ?: 0})",
                        fontSize = 12.sp,
                        color = Color.Gray
                    )
                }
            }
        }

        // A stored time of 0 or none means no sync has finished yet.
        val syncText = if (lastSyncTime != null && lastSyncTime > 0L) {
            // Date takes milliseconds since the epoch, so lastSyncTime must be in milliseconds.
            // The text uses the device's default time zone and locale, with the day first and
            // 24-hour time.
            SimpleDateFormat("dd/MM/yyyy HH:mm", Locale.getDefault()).format(Date(lastSyncTime))
        } else {
            "Nunca"
        }
        Text("Última sincronización: $syncText", color = Color(0xFFCBD5E1), fontSize = 12.sp)

        // Opening the dialog is all this button does; the three options inside it choose where the
        // route starts.
        HomeButton("Iniciar Ruta", Color(0xFF10B981)) { showRouteDialog = true }
        HomeButton("Agregar Gasto", Color(0xFFF97316), onAddExpense)
        HomeButton("Clientes Morosos", Color(0xFFEF4444), onOpenDelinquentList)
        HomeButton("Ruta Manual", Color(0xFF0575E6), onOpenManualRoute)
        HomeButton("Ruta Personalizada", Color(0xFF0575E6), onOpenCustomRoute)
        // Results live on the GRAPH tab, so this switches tabs like the profile icon does.
        HomeButton("Ver Resultados", Color(0xFF10B981)) { onTabSelected(BottomTab.GRAPH) }
        HomeButton("Estado del Sistema", Color(0xFF374151), onOpenSystemStatus)
    }
}

/**
 * Gives every home action the same full-width 50 dp look with a white bold label; only the text
 * and the colour vary.
 */
@Composable
private fun HomeButton(text: String, color: Color, onClick: () -> Unit) {
    Button(
        onClick = onClick,
        modifier = Modifier.fillMaxWidth().height(50.dp),
        colors = ButtonDefaults.buttonColors(containerColor = color)
    ) {
        Text(text, color = Color.White, fontWeight = FontWeight.Bold)
    }
}

/**
 * Label content for the buttons on the home screen.
 */
internal val verMapaButtonContent: @Composable() (RowScope.() -> Unit) = { Text("Ver Mapa de Ruta") }

/**
 * Like the other label lambdas here, this is typed as a RowScope composable so it matches Button's
 * content parameter and can be passed without wrapping.
 */
internal val verListaButtonContent: @Composable() (RowScope.() -> Unit) = { Text("Ver Lista") }

/**
 * The Unicode escape keeps the label's accented letter independent of the source file's encoding.
 */
internal val verCercanosButtonContent: @Composable() (RowScope.() -> Unit) = { Text("Ver M\u00e1s Cercanos") }

/**
 * Label of the dialog's confirm-slot button, which only closes the dialog.
 */
internal val cancelarButtonContent: @Composable() (RowScope.() -> Unit) = { Text("Cancelar") }
