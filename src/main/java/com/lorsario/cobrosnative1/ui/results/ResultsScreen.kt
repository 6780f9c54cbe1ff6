/*
 * Builds a results screen from an optional ResultsData, showing a daily and a weekly summary card,
 * a cash and settlement totals card, and a bar chart of the weekly figures. ResultsScreen reads
 * the data once and substitutes zero-valued items and counts wherever a field is null, then passes
 * plain values and the currency symbol and code down to the card composables. The only
 * screen-level state is the selected ResultItem. Tapping a row in either summary card stores that
 * item, which makes ResultsScreen compose HistoryDialog, and dismissing the dialog clears it.
 * ChartCard looks up the weekly figures by label text and scales each bar against the largest one.
 */
package com.lorsario.cobrosnative1.ui.results

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Divider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.model.ResultItem
import com.lorsario.cobrosnative1.data.model.ResultsData
import com.lorsario.cobrosnative1.utils.CurrencyUtils

@Composable
fun ResultsScreen(
    onBack: () -> Unit,
    data: ResultsData? = null
) {
    val scrollState = rememberScrollState()
    // Holds the summary row the user last tapped. Null means no dialog, and any non-null value
    // opens HistoryDialog for that item on the next recomposition.
    val showDialog = remember { mutableStateOf<ResultItem?>(null) }
    
    // Get currency from data if available, else default
    val currencySymbol = data?.currencySymbol ?: "$"
    val currencyCode = data?.currencyCode ?: "COP"
    
    // The value is read again with !! because MutableState.value is an open interface property, so
    // the compiler cannot smart-cast it after the null check. AlertDialog opens in its own window,
    // so composing it before the Column does not change the page layout.
    if (showDialog.value != null) {
        HistoryDialog(
            item = showDialog.value!!, 
            symbol = currencySymbol,
            code = currencyCode,
            onDismiss = { showDialog.value = null }
        )
    }

    // The dark page background stays visible in the gaps left by the 16.dp spacing between cards.
    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF020617))) {
        // Header
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF10B981))
                .padding(horizontal = 16.dp, vertical = 16.dp),
            contentAlignment = Alignment.TopStart
        ) {
            // The back row and the title are both placed inside the same Box, at CenterStart and
            // at Center. The title therefore stays centred on the full width whatever the width of
            // the back row, and a long title could overlap it.
            Row(
                modifier = Modifier.align(Alignment.CenterStart),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Only the arrow icon has the click handler. Its end padding comes after
                // clickable, so the padding is part of the touch area.
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "Volver",
                    modifier = Modifier.clickable(onClick = onBack).padding(end = 8.dp),
                    tint = Color.White
                )
                // This label has no click handler, so tapping the word itself does not call
                // onBack.
                Text("Volver", color = Color.White, fontSize = 14.sp)
            }
            Text(
                "Información Cobro",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // verticalScroll is applied before padding, so the 16.dp inset scrolls together with the
        // cards instead of staying fixed around them.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(scrollState)
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // Daily Summary Card
            val dailyItems = data?.dailySummary ?: listOf(
                ResultItem("Cobrado Hoy", 0.0),
                ResultItem("Ventas Hoy", 0.0),
                ResultItem("Gastos Hoy", 0.0)
            )
            
            // When data is null both counts fall back to 0, giving "0 cliente(s) visitado(s) de
            // (0)". With 3 visited clients out of 10 the text reads "3 cliente(s) visitado(s) de
            // (10)".
            val clientsSubtitle = "${data?.visitedClientsCount ?: 0} cliente(s) visitado(s) de (${data?.totalClientsCount ?: 0})"

            // Only the daily card receives the visited-clients subtitle. Both summary cards write
            // the tapped item into the same showDialog state, so only one history dialog can be
            // open at a time.
            ResultCard(
                title = "Resumen del Día",
                headerColor = Color(0xFF0575E6),
                accentColor = Color(0xFFEFF6FF),
                items = dailyItems,
                subtitle = clientsSubtitle,
                symbol = currencySymbol,
                code = currencyCode,
                onItemClick = { showDialog.value = it }
            )
            
            // Weekly Summary Card
            val weeklyItems = data?.weeklySummary ?: listOf(
                ResultItem("Cobrado Semana", 0.0),
                ResultItem("Ventas Semana", 0.0),
                ResultItem("Gastos Semana", 0.0)
            )
            
            // Without data this card shows the three zero-valued placeholder items declared just
            // above, and tapping any of them opens a dialog for that placeholder.
            ResultCard(
                title = "Resumen de la Semana",
                headerColor = Color(0xFF10B981),
                accentColor = Color(0xFFF0FDF4),
                items = weeklyItems,
                symbol = currencySymbol,
                code = currencyCode,
                onItemClick = { showDialog.value = it }
            )
            
            // Liquidation / Totals Card
            BoxAndTotalsCard(
                cajaActual = data?.cajaActual ?: 0.0,
                estimadoCobrar = data?.estimadoCobrar ?: 0.0,
                ultimaLiquidada = data?.ultimaLiquidada,
                cobradoDesdeLiquidacion = data?.cobradoDesdeLiquidacion ?: 0.0,
                symbol = currencySymbol,
                code = currencyCode
            )
            
            // Chart Card
            ChartCard(
                weeklyItems = data?.weeklySummary ?: emptyList(),
                symbol = currencySymbol,
                code = currencyCode
            )
        }
    }
}

/**
 * Shows the movements recorded for one summary item, with a single "Cerrar" button. Both that
 * button and a request to dismiss the dialog call onDismiss, which the caller uses to clear the
 * selection.
 */
@Composable
fun HistoryDialog(
    item: ResultItem, 
    symbol: String = "$",
    code: String = "COP",
    onDismiss: () -> Unit
) {
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = {
            TextButton(onClick = onDismiss) {
                Text("Cerrar")
            }
        },
        title = {
            Text(
                text = "Historial: ${item.label}",
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        },
        text = {
            if (item.history.isEmpty()) {
                // An item with an empty history list shows this message instead of an empty list.
                Text("No hay movimientos registrados.")
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    // Each row draws description, time, status and amount (HistoryDialogItemContent).
                    val row = HistoryDialogItemContent(item.history, symbol, code)
                    // One lazy entry is created for each history element. The row lambda is built
                    // once for the whole list, and each entry passes it its own item scope and
                    // index.
                    items(item.history.size) { index -> row(this, index) }
                }
            }
        },
        containerColor = Color.White,
        titleContentColor = Color.Black,
        textContentColor = Color.Black
    )
}

/**
 * Draws a coloured header, then one tappable row per item in list order, then the subtitle if one
 * is given. An empty items list leaves only the header, plus the subtitle when present.
 */
@Composable
fun ResultCard(
    title: String,
    headerColor: Color,
    accentColor: Color, 
    items: List<ResultItem>,
    subtitle: String? = null,
    symbol: String,
    code: String = "COP",
    onItemClick: (ResultItem) -> Unit = {}
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(headerColor)
                    .padding(10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(title, color = Color.White, fontWeight = FontWeight.Bold)
            }
            
            Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // The modifier order is clip, then clickable, then padding. The press ripple is
                // clipped to the rounded corners, and the 4.dp padding lies inside the touch area.
                items.forEach { item ->
                    Row(
                        modifier = Modifier
                            .fillMaxWidth()
                            .clip(RoundedCornerShape(4.dp))
                            .clickable { onItemClick(item) }
                            .padding(4.dp),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        Text(item.label, color = Color.Black, fontWeight = FontWeight.Medium)
                        Card(
                            colors = CardDefaults.cardColors(containerColor = headerColor.copy(alpha = 0.1f)),
                            shape = RoundedCornerShape(4.dp)
                        ) {
                            Text(
                                text = CurrencyUtils.formatCurrency(item.amount, symbol, code),
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                color = if(item.amount < 0 && (item.label.contains("Restado") || item.label.contains("Devueltos"))) Color(0xFFEF4444) else Color(0xFF0F172A),
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
                
                // Null hides the subtitle. An empty string still adds the row with its 8.dp top
                // padding.
                if (subtitle != null) {
                     Box(
                        modifier = Modifier
                            .fillMaxWidth()
                            .padding(top = 8.dp),
                         contentAlignment = Alignment.CenterEnd
                    ) {
                        Text(
                            subtitle, 
                            fontSize = 10.sp, 
                            color = Color.Gray,
                            fontWeight = FontWeight.Medium
                        )
                    }
                }
            }
        }
    }
}

/**
 * Always shows the current cash and the estimated amount to collect. The settlement section is
 * shown only when ultimaLiquidada is non-null, so cobradoDesdeLiquidacion is never displayed
 * without the last settlement label next to it.
 */
@Composable
fun BoxAndTotalsCard(
    cajaActual: Double,
    estimadoCobrar: Double,
    ultimaLiquidada: String? = null,
    cobradoDesdeLiquidacion: Double = 0.0,
    symbol: String,
    code: String = "COP"
) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF97316))
                    .padding(10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("Caja Actual", color = Color.White, fontWeight = FontWeight.Bold)
            }
            Column(modifier = Modifier.padding(16.dp)) {
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                     verticalAlignment = Alignment.CenterVertically
                ) {
                    Text("Caja Actual", color = Color.Black)
                     Card(
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFFEF3C7)),
                        shape = RoundedCornerShape(4.dp)
                    ) {
                         Text(
                            text = CurrencyUtils.formatCurrency(cajaActual, symbol, code),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                            color = Color.Black,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }
                Spacer(modifier = Modifier.height(16.dp))
                Row(
                     modifier = Modifier.fillMaxWidth(),
                     horizontalArrangement = Arrangement.SpaceBetween,
                     verticalAlignment = Alignment.CenterVertically
                ) {
                     Column {
                         Text("Estimado a cobrar", color = Color.Black)
                         Text("En tu ruta de cobros configurada", fontSize = 10.sp, color = Color.Gray)
                     }
                    Card(
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFDBEAFE)),
                        shape = RoundedCornerShape(4.dp)
                    ) {
                        Text(
                            text = CurrencyUtils.formatCurrency(estimadoCobrar, symbol, code),
                            modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                             color = Color.Black,
                            fontWeight = FontWeight.Bold
                        )
                    }
                }

                // The divider and both 16.dp spacers sit inside this check, so without a last
                // settlement the card ends directly after the estimate row.
                if (ultimaLiquidada != null) {
                    Spacer(modifier = Modifier.height(16.dp))
                    Divider(color = Color.LightGray)
                    Spacer(modifier = Modifier.height(16.dp))
                    Row(
                         modifier = Modifier.fillMaxWidth(),
                         horizontalArrangement = Arrangement.SpaceBetween,
                         verticalAlignment = Alignment.CenterVertically
                    ) {
                         Column {
                             // ultimaLiquidada is inserted exactly as received. Any formatting of
                             // that value has to happen before it reaches this card.
                             Text("Última liquidación: $ultimaLiquidada", color = Color.Black, fontWeight = FontWeight.Medium, fontSize = 12.sp)
                             Text("Cobrado desde liquidación", fontSize = 10.sp, color = Color.Gray)
                         }
                         Card(
                            colors = CardDefaults.cardColors(containerColor = Color(0xFFDCFCE7)),
                            shape = RoundedCornerShape(4.dp)
                        ) {
                            Text(
                                text = CurrencyUtils.formatCurrency(cobradoDesdeLiquidacion, symbol, code),
                                modifier = Modifier.padding(horizontal = 8.dp, vertical = 4.dp),
                                 color = Color.Black,
                                fontWeight = FontWeight.Bold
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Each figure comes from the first item whose label contains the keyword, ignoring case. "Cobrado
 * Semana" matches "Cobrado", for example. A label that matches nothing, or an empty list, gives
 * 0.0 for that bar.
 */
@Composable
fun ChartCard(weeklyItems: List<ResultItem>, symbol: String = "$", code: String = "COP") {
    val cobrado = weeklyItems.find { it.label.contains("Cobrado", ignoreCase = true) }?.amount ?: 0.0
    val ventas = weeklyItems.find { it.label.contains("Ventas", ignoreCase = true) }?.amount ?: 0.0
    val gastos = weeklyItems.find { it.label.contains("Gastos", ignoreCase = true) }?.amount ?: 0.0
    // Avoid division by zero
    val maxValue = maxOf(cobrado, ventas, gastos, 1.0)

    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(Color(0xFFF3F4F6))
                    .padding(vertical = 8.dp),
                contentAlignment = Alignment.Center
            ) {
                Text("Gráfica resultados semana", color = Color(0xFF374151), fontWeight = FontWeight.Bold)
            }
            // The fixed 200.dp height minus 16.dp padding on each side leaves 168.dp for the axis
            // labels and the bars. The bars fill that height and share it by weight.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(200.dp)
                    .padding(16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Bottom
            ) {
                // Y Axis
                Column(
                    modifier = Modifier.fillMaxHeight(),
                    verticalArrangement = Arrangement.SpaceBetween
                ) {
                   // The five axis labels are spread evenly by SpaceBetween, from maxValue at the
                   // top down to zero. With maxValue 1200 they read 1200, 900, 600, 300 and 0 in
                   // the given currency.
                   Text(CurrencyUtils.formatCurrency(maxValue, symbol, code), color = Color.Gray, fontSize = 10.sp)
                   Text(CurrencyUtils.formatCurrency(maxValue * 0.75, symbol, code), color = Color.Gray, fontSize = 10.sp)
                   Text(CurrencyUtils.formatCurrency(maxValue * 0.50, symbol, code), color = Color.Gray, fontSize = 10.sp)
                   Text(CurrencyUtils.formatCurrency(maxValue * 0.25, symbol, code), color = Color.Gray, fontSize = 10.sp)
                   Text(CurrencyUtils.formatCurrency(0.0, symbol, code), color = Color.Gray, fontSize = 10.sp)
                }

                // Bars
                ChartBar("Cobrado", Color(0xFF22C55E), (cobrado / maxValue).toFloat().coerceIn(0.01f, 1f))
                // Each bar height is its value divided by maxValue, clamped to the range 0.01 to
                // 1. In the 1200 example Cobrado gets 0.667, Ventas 1.0 and Gastos 0.25. The 0.01
                // floor turns zero or negative values into a sliver, and it also keeps the bar
                // weight above zero, which Modifier.weight requires.
                ChartBar("Ventas", Color(0xFF3B82F6), (ventas / maxValue).toFloat().coerceIn(0.01f, 1f))
                ChartBar("Gastos", Color(0xFFEF4444), (gastos / maxValue).toFloat().coerceIn(0.01f, 1f))
            }
        }
    }
}

/**
 * The empty space above the bar and the bar itself get weights of 1 - fraction and fraction, which
 * add up to 1. The bar therefore takes that share of the column height left over after the label.
 * A fraction of 0.25 gives weights of 0.75 for the space and 0.25 for the bar.
 */
@Composable
fun ChartBar(label: String, color: Color, fraction: Float) {
    Column(
        modifier = Modifier.fillMaxHeight(),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Empty space above the bar, weighted by the remaining fraction
        if (fraction < 1f) {
            // The spacer is skipped at a fraction of exactly 1f because weight(0f) would throw.
            // The full-height bar then takes all of the weighted space.
            Spacer(modifier = Modifier.weight(1f - fraction))
        }
        Box(
            modifier = Modifier
                .width(40.dp)
                .weight(fraction)
                .background(color)
        )
        // The label has no weight, so it is measured first and keeps its natural height at the
        // bottom. The weighted spacer and bar then split what is left.
        Text(label, modifier = Modifier.padding(top=4.dp), color = Color.Gray, fontSize = 10.sp)
    }
}
