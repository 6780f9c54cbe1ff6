/*
 * Shows one loan's detail and lets the collector confirm cuotas, add an abono or a multa, and view
 * the abono and multa lists. loadLoanDetail runs whenever loanId changes and fills loanDetail;
 * until that is non-null the screen shows a spinner or the error. The cuota grid is coloured by
 * calculateQuotaColors, and the selected cuota ids live in selectedCuotas, which LoanCuotasItem,
 * LoanDetailActions and performConfirm share. Confirming goes through a dialog whose button
 * receives performConfirm, the permission launcher and pendingAction. parseCurrency and
 * formatCurrency turn server amount strings into numbers and back into two-decimal text.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.CuotaDto
import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData
import java.time.LocalDate
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * A loan's detail: the cards, the cuotas grid, confirm cuotas (with location permission), abono,
 * multa, abono history and multa list.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun LoanDetailScreen(loanId: Int, viewModel: ClientsViewModel, onBackClick: () -> Unit) {
    val context = LocalContext.current
    // Kept as a State object rather than delegated, because LoanDetailActions receives the State
    // itself; the three action states below are kept the same way.
    val loanDetail = viewModel.loanDetail.collectAsState()
    val loading by viewModel.loanDetailLoading.collectAsState()
    val error by viewModel.loanDetailError.collectAsState()
    val actionLoading = viewModel.loanActionLoading.collectAsState()
    val actionMessage = viewModel.loanActionMessage.collectAsState()
    val actionError = viewModel.loanActionError.collectAsState()

    // Keyed on loanId so that opening another loan starts with no selection. The dialog flags have
    // no key and keep their values for the life of the screen.
    val selectedCuotas = remember(loanId) { mutableStateListOf<Int>() }
    val showConfirmDialog = remember { mutableStateOf(false) }
    val showMultaDialog = remember { mutableStateOf(false) }
    val showAbonoDialog = remember { mutableStateOf(false) }
    val showAbonoHistoryDialog = remember { mutableStateOf(false) }
    val showMultaListDialog = remember { mutableStateOf(false) }
    // Holds the action to run after the permission answer; it is reset to NoOpAction as soon as an
    // answer arrives.
    val pendingAction = remember { mutableStateOf<() -> Unit>(NoOpAction) }

    LaunchedEffect(loanId) { viewModel.loadLoanDetail(loanId) }

    // Runs the confirmation kept by LoanDetailPermissionButton once either location permission is granted.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        val action = pendingAction.value
        // Cleared before the action runs, so a later permission result cannot run the same
        // confirmation again.
        setLoanDetailPendingAction(pendingAction, NoOpAction)
        // One granted permission is enough. A cancelled request gives an empty map, so any is
        // false and only the toast appears.
        if (result.values.any { it }) {
            action()
        } else {
            Toast.makeText(context, "Se requiere permiso de ubicación para registrar el pago", Toast.LENGTH_SHORT).show()
        }
    }

    // Remembered per loanId. The ids are copied before the location is requested, so the cuotas
    // sent are those selected when the confirmation started. The selection is cleared only when
    // confirmCuotas reports success.
    val performConfirm: () -> Unit = remember(loanId) {
        {
            val ids = selectedCuotas.toList()
            getCurrentLocation(context) { lat, lng ->
                viewModel.confirmCuotas(prestamoId = loanId, cuotas = ids, lat = lat, lng = lng, onSuccess = { selectedCuotas.clear() })
            }
        }
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Detalle del Préstamo", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, "Atrás", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF10B981))
            )
        }
    ) { padding ->
        val data = loanDetail.value
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF3F4F6)).padding(padding)) {
            // Without data, a spinner shows while loading; otherwise the error shows. When there
            // is no error either, for example before the load starts, the fallback text appears in
            // red.
            if (data == null) {
                if (loading) {
                    CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color(0xFF10B981))
                } else {
                    Text(error ?: "Cargando préstamo...", color = Color.Red, modifier = Modifier.align(Alignment.Center).padding(16.dp))
                }
            } else {
                // Recomputed only when the detail object changes, and the overdue check inside
                // uses today's date as of that moment.
                val quotaColors = remember(data) { calculateQuotaColors(data) }
                val actions = LoanDetailActions(
                    selectedCuotas, loanDetail, context, actionError, actionMessage, actionLoading,
                    showConfirmDialog, showMultaDialog
                )
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(12.dp)
                ) {
                    item { LoanDetailItemContent(data, showMultaListDialog, showAbonoHistoryDialog, showAbonoDialog) }
                    item {
                        Text("CUOTAS", color = Color(0xFF6B7280), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    }
                    item { with(LoanCuotasItem(data, selectedCuotas, quotaColors.colors)) { Content() } }
                    // A remainder below one cent counts as none, the same tolerance
                    // calculateQuotaColors uses.
                    if (quotaColors.remainingAbono > 0.01) {
                        item {
                            Text(
                                "Abono a cuenta de la siguiente cuota: ${formatCurrency(quotaColors.remainingAbono)}",
                                color = Color(0xFFB45309),
                                fontSize = 12.sp
                            )
                        }
                    }
                    item { with(actions) { Content() } }
                }
            }
        }
    }

    // The dialogs are composed outside the Scaffold and read the detail again. The confirm,
    // abono-history and multa-list dialogs need data, so they stay hidden while it is null.
    val data = loanDetail.value
    if (showConfirmDialog.value && data != null) {
        // The amount is the parsed valor_cuota times the number of selected cuotas. For example,
        // "150.00" with 3 selected gives 450.0, shown as 450.00.
        val monto = parseCurrency(data.valor_cuota) * selectedCuotas.size
        AlertDialog(
            onDismissRequest = { setLoanDetailShowConfirm(showConfirmDialog, false) },
            title = { Text("Confirmar pago") },
            text = { Text("Se registrará el pago de ${selectedCuotas.size} cuota(s) por ${formatCurrency(monto)}.") },
            confirmButton = {
                LoanDetailPermissionButton(context, performConfirm, permissionLauncher, showConfirmDialog, pendingAction).Content()
            },
            dismissButton = {
                TextButton(onClick = { setLoanDetailShowConfirm(showConfirmDialog, false) }) { Text("Cancelar") }
            }
        )
    }

    // The location is read first and then addAbono is called. The dialog closes only when the call
    // reports success, so after a failure the typed amount is still there.
    if (showAbonoDialog.value) {
        AbonoDialog(
            loading = actionLoading.value,
            onDismiss = { showAbonoDialog.value = false },
            onConfirm = { monto ->
                getCurrentLocation(context) { lat, lng ->
                    viewModel.addAbono(loanId, monto, lat, lng, onSuccess = { showAbonoDialog.value = false })
                }
            }
        )
    }

    // No location is read for a multa. On success the dialog is closed before the detail reload
    // starts.
    if (showMultaDialog.value) {
        MultaDialog(
            loading = actionLoading.value,
            onDismiss = { setLoanDetailShowMulta(showMultaDialog, false) },
            onConfirm = { monto, detalle ->
                viewModel.addMulta(loanId, monto, detalle, onSuccess = {
                    setLoanDetailShowMulta(showMultaDialog, false)
                    // The multa list comes with the detail, so it is read again.
                    viewModel.loadLoanDetail(loanId)
                })
            }
        )
    }

    if (showAbonoHistoryDialog.value && data != null) {
        // Amounts pass through parseCurrency and then formatCurrency, so "1,250.5" shows as
        // 1250.50; a missing date shows as "-".
        val abonos = data.abonos_list.orEmpty()
        ListDialog(
            title = "Historial de Abonos",
            emptyText = "No hay abonos registrados.",
            rows = abonos.map { (it.fecha_registro ?: "-") to formatCurrency(parseCurrency(it.monto)) },
            onDismiss = { showAbonoHistoryDialog.value = false }
        )
    }

    if (showMultaListDialog.value && data != null) {
        val multas = data.multas_list.orEmpty()
        // A missing or blank detalle is labelled Multa. The footer total is parsed and formatted
        // the same way as the rows.
        ListDialog(
            title = "Multas",
            emptyText = "No hay multas registradas.",
            rows = multas.map { "${it.detalle?.takeIf { d -> d.isNotBlank() } ?: "Multa"} (${it.fecha_registro ?: "-"})" to formatCurrency(parseCurrency(it.monto)) },
            footer = "Total multas: ${formatCurrency(parseCurrency(data.total_multas))}",
            onDismiss = { showMultaListDialog.value = false }
        )
    }
}

/** One labelled value of the loan header; optional actions for fines and abonos. */
@Composable
fun DetailCard(
    label: String,
    value: String,
    modifier: Modifier = Modifier,
    isHighlighted: Boolean = false,
    hasFines: Boolean = false,
    onFinesClicked: () -> Unit = {},
    onAbonoClicked: (() -> Unit)? = null
) {
    // isHighlighted switches the background, the border, the value colour and the value size (20
    // sp instead of 16) together.
    Card(
        modifier = modifier,
        shape = RoundedCornerShape(12.dp),
        colors = CardDefaults.cardColors(containerColor = if (isHighlighted) Color(0xFFFEF2F2) else Color.White),
        border = BorderStroke(1.dp, if (isHighlighted) Color(0xFFEF4444) else Color(0xFFE5E7EB))
    ) {
        Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
            Text(label, color = Color(0xFF6B7280), fontSize = 12.sp)
            Text(
                value,
                color = if (isHighlighted) Color(0xFFB91C1C) else Color(0xFF0F172A),
                fontSize = if (isHighlighted) 20.sp else 16.sp,
                fontWeight = FontWeight.Bold
            )
            // hasFines alone decides whether Ver multas appears; a null onAbonoClicked hides the
            // abono button.
            if (hasFines) {
                TextButton(onClick = onFinesClicked, contentPadding = PaddingValues(0.dp)) {
                    Text("Ver multas", color = Color(0xFFEF4444), fontSize = 12.sp)
                }
            }
            if (onAbonoClicked != null) {
                TextButton(onClick = onAbonoClicked, contentPadding = PaddingValues(0.dp)) {
                    Text("+ Abono", color = Color(0xFF10B981), fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

/** One cuota of the grid: number and due date, coloured by selection, payment or cuotaColor. */
@Composable
fun CuotaCell(
    cuota: CuotaDto,
    isSelected: Boolean,
    modifier: Modifier = Modifier,
    cuotaColor: Color? = null,
    onClick: () -> Unit
) {
    // Only the exact string pagado counts as paid.
    val paid = cuota.estado == "pagado"
    // Selection takes priority over paid, and paid over cuotaColor, so a selected paid cuota shows
    // blue. Unpaid cuotas with no colour stay white.
    val background = when {
        isSelected -> Color(0xFF3B82F6)
        paid -> Color(0xFF22C55E)
        else -> cuotaColor ?: Color.White
    }
    val textColor = if (isSelected || paid) Color.White else Color(0xFF0F172A)
    Box(
        modifier = modifier
            .heightIn(min = 56.dp)
            .background(background, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(4.dp),
        contentAlignment = Alignment.Center
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Text("#${cuota.numero_cuota}", color = textColor, fontWeight = FontWeight.Bold, fontSize = 14.sp)
            // For a yyyy-MM-dd value, the last five characters are the month and day.
            Text(cuota.fecha_vencimiento.takeLast(5), color = textColor, fontSize = 10.sp)
        }
    }
}

/**
 * Colours of the unpaid cuotas: those the accumulated abonos cover in full (amber), the one they
 * reach in part (light amber, the part is remainingAbono) and the overdue rest (red).
 */
internal fun calculateQuotaColors(data: PrestamoDetalleData): QuotaColorsResult {
    // Example: with valor_cuota 100 and abonos summing 250 over unpaid cuotas #1 to #4, #1 and #2
    // are covered and the pool drops to 150 and then 50. #3 turns light amber and the loop stops
    // with remainingAbono 50, so #4 can only turn red. Colours are keyed by cuota id, not by cuota
    // number.
    val valorCuota = parseCurrency(data.valor_cuota)
    // The whole abonos list goes into one pool, which is spent below in cuota-number order.
    var pool = data.abonos_list.orEmpty().sumOf { parseCurrency(it.monto) }
    val today = LocalDate.now().toString()
    val unpaid = data.cuotas_list.orEmpty().sortedBy { it.numero_cuota }.filter { it.estado != "pagado" }
    val colors = mutableMapOf<Int, Color>()
    for (cuota in unpaid) {
        // When valorCuota is 0, no cuota counts as covered, and any pool above a cent marks the
        // first unpaid cuota light amber.
        if (valorCuota > 0 && pool >= valorCuota - 0.01) {
            colors[cuota.id] = Color(0xFFF59E0B)
            pool -= valorCuota
        } else {
            if (pool > 0.01) colors[cuota.id] = Color(0xFFFDE68A)
            break
        }
    }
    // Cuotas already coloured by abonos are skipped. The first ten characters of the due date are
    // compared as text with today's ISO date, which orders correctly for yyyy-MM-dd strings.
    unpaid.filter { it.id !in colors && it.fecha_vencimiento.take(10) < today }.forEach { colors[it.id] = Color(0xFFFCA5A5) }
    // The pool can end slightly negative: 99.995 counted as a full cuota of 100 leaves -0.005. It
    // is therefore clamped to 0.
    return QuotaColorsResult(colors, maxOf(pool, 0.0))
}

/** Days since the oldest unpaid cuota fell due; 0 when none is overdue. */
fun calculateDaysOverdue(cuotas: List<CuotaDto>): Int {
    // Due dates that cannot be parsed are skipped, and a cuota due today is not overdue. If the
    // oldest unpaid cuota fell due ten days ago, the result is 10.
    val today = LocalDate.now()
    val oldest = cuotas
        .filter { it.estado != "pagado" }
        .mapNotNull { runCatching { LocalDate.parse(it.fecha_vencimiento.take(10)) }.getOrNull() }
        .filter { it.isBefore(today) }
        .minOrNull() ?: return 0
    return ChronoUnit.DAYS.between(oldest, today).toInt()
}

/** Amount text as sent by the server or stored ("1,250.50", "$300") to a number; 0.0 if unreadable. */
fun parseCurrency(value: String?): Double =
    value?.replace(",", "")?.replace(Regex("[^0-9.-]"), "")?.toDoubleOrNull() ?: 0.0

/** Two decimals with a dot, the form the loan's other amounts arrive in. */
fun formatCurrency(amount: Double): String = String.format(Locale.US, "%.2f", amount)

/**
 * Both the confirm dialog's dismiss action and its Cancelar button pass false here.
 */
internal fun setLoanDetailShowConfirm(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

internal fun setLoanDetailShowMulta(state: MutableState<Boolean>, value: Boolean) {
    state.value = value
}

/**
 * Called from the permission callback to reset the pending action.
 */
internal fun setLoanDetailPendingAction(state: MutableState<() -> Unit>, action: () -> Unit) {
    state.value = action
}

/** Label of the confirm dialog's permission button. */
@Composable
internal fun ConfirmDialogButtonLabel() {
    Text("Confirmar", color = Color(0xFF22C55E), fontWeight = FontWeight.Bold)
}

/** Label of the multa button. */
@Composable
internal fun AddMultaButtonLabel() {
    Text("AGREGAR MULTA")
}

@Composable
private fun AbonoDialog(loading: Boolean, onDismiss: () -> Unit, onConfirm: (Double) -> Unit) {
    // Remembered inside the dialog, so it starts empty each time the dialog reopens after being
    // closed.
    var monto by remember { mutableStateOf("") }
    // Input that cannot be read, such as 1,5, becomes 0; together with negative input, this keeps
    // Guardar abono disabled. It is also disabled while loading is true.
    val value = monto.toDoubleOrNull() ?: 0.0
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Agregar Abono") },
        text = {
            OutlinedTextField(
                value = monto,
                onValueChange = { monto = it },
                label = { Text("Monto del abono") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(value) }, enabled = value > 0 && !loading) { Text("Guardar abono") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

@Composable
private fun MultaDialog(loading: Boolean, onDismiss: () -> Unit, onConfirm: (Double, String) -> Unit) {
    var monto by remember { mutableStateOf("") }
    var detalle by remember { mutableStateOf("") }
    // The same rule as the abono applies: the amount must read as a positive number, while detalle
    // may stay empty.
    val value = monto.toDoubleOrNull() ?: 0.0
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Agregar Multa") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                OutlinedTextField(
                    value = monto,
                    onValueChange = { monto = it },
                    label = { Text("Monto de la multa") },
                    singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                )
                OutlinedTextField(value = detalle, onValueChange = { detalle = it }, label = { Text("Detalle") })
            }
        },
        confirmButton = {
            TextButton(onClick = { onConfirm(value, detalle) }, enabled = value > 0 && !loading) { Text("Guardar multa") }
        },
        dismissButton = { TextButton(onClick = onDismiss) { Text("Cancelar") } }
    )
}

/** A dialog listing (text, amount) rows, for the abono history and the multa list. */
@Composable
private fun ListDialog(title: String, emptyText: String, rows: List<Pair<String, String>>, footer: String? = null, onDismiss: () -> Unit) {
    // The footer sits only in the non-empty branch, so an empty list shows emptyText without it. A
    // divider follows every row, including the last.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text(title, fontWeight = FontWeight.Bold) },
        text = {
            if (rows.isEmpty()) {
                Text(emptyText)
            } else {
                LazyColumn(verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    rows.forEach { (text, amount) ->
                        item {
                            Row(modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text(text, modifier = Modifier.weight(1f), fontSize = 13.sp)
                                Text(amount, color = Color(0xFF10B981), fontWeight = FontWeight.Bold)
                            }
                            HorizontalDivider(color = Color(0xFFE5E7EB))
                        }
                    }
                    if (footer != null) {
                        item { Text(footer, fontWeight = FontWeight.Bold, modifier = Modifier.padding(top = 8.dp)) }
                    }
                }
            }
        },
        confirmButton = { TextButton(onClick = onDismiss) { Text("Cerrar") } }
    )
}
