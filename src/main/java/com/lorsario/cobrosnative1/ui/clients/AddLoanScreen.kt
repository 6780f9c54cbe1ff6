/*
 * Shows a form for recording a new loan for one client: amount, interest percent, number of
 * installments, a free-text detail and a start date. On entry it asks the view model to load the
 * client's accounts, then reads them back from a map keyed by client id to work out the remaining
 * credit limit. The amount is checked against that limit on every recomposition, and the
 * per-installment value is recomputed the same way. Saving hands the parsed numbers and a
 * "yyyy-MM-dd" date to addLoan, which reports back through callbacks. A lock flag from the view
 * model pins the date to today and disables the date picker.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.app.DatePickerDialog
import android.widget.Toast
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.utils.CurrencyUtils
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddLoanScreen(
    viewModel: ClientsViewModel,
    clienteId: Int,
    cobroId: Int,
    onBack: () -> Unit
) {
    // rememberSaveable keeps the raw typed strings across activity recreation; they are parsed
    // into numbers only further down, so half-typed input such as "12." is preserved as entered.
    var valor by rememberSaveable { mutableStateOf("") }
    // Interest and installments start prefilled at 20% and 24, so a user who only types an amount
    // submits with those values.
    var interes by rememberSaveable { mutableStateOf("20.0") }
    var cuotas by rememberSaveable { mutableStateOf("24") }
    var detalle by rememberSaveable { mutableStateOf("") }
    
    // A new Calendar is built on every recomposition, but it only seeds the remember below, so
    // later recompositions do not reset the chosen date.
    val calendar = Calendar.getInstance()
    
    // --- Bloqueo de fechas para ventas ---
    val bloquearFechas by viewModel.bloquearFechasVentas.collectAsState()
    // Plain remember rather than rememberSaveable, so unlike the text fields the chosen date goes
    // back to today if the activity is recreated.
    var selectedDate by remember { mutableStateOf(calendar) }
    
    // Si las fechas están bloqueadas, siempre usamos la fecha actual del sistema
    // While locked, the date is set to today once each time the lock turns on, so a date picked
    // earlier never reaches addLoan.
    LaunchedEffect(bloquearFechas) {
        if (bloquearFechas) selectedDate = Calendar.getInstance()
    }

    // The same context backs the date dialog and every Toast on this screen.
    val context = LocalContext.current

    // DatePickerDialog con restricción de bloqueo
    val datePickerDialog = DatePickerDialog(
        context,
        { _, year, month, dayOfMonth ->
            if (!bloquearFechas) {
                // A fresh Calendar is assigned instead of mutating selectedDate in place, because
                // mutating the same instance writes nothing to the state and would not trigger
                // recomposition. DatePickerDialog months are 0-based like Calendar's, so they pass
                // straight through; the time of day stays at the moment of picking.
                val picked = Calendar.getInstance()
                picked.set(year, month, dayOfMonth)
                selectedDate = picked
            } else {
                // Si se intenta forzar de alguna forma, revertir a hoy
                selectedDate = Calendar.getInstance()
            }
        },
        selectedDate.get(Calendar.YEAR),
        selectedDate.get(Calendar.MONTH),
        selectedDate.get(Calendar.DAY_OF_MONTH)
    )
    
    // Used only to swap the button label for a spinner while addLoan is running.
    val addLoanLoading by viewModel.addLoanLoading.collectAsState()
    
    // --- Cargar cuentas (Deuda y Cupo) ---
    LaunchedEffect(clienteId) {
        // Keyed on clienteId so the load runs once per client, not on every recomposition; results
        // arrive asynchronously through accountsByClient.
        viewModel.loadClientAccounts(clienteId)
    }
    
    val accountsMap by viewModel.accountsByClient.collectAsState()
    // Null until the load finishes. In that case both debt and limit fall back to 0, so
    // cupoDisponible is 0 and any positive amount counts as over the limit, e.g. valor 100 gives
    // 100 > 0.
    val resumenCuentas = accountsMap[clienteId]
    val currencySymbol = viewModel.currencySymbol.collectAsState().value
    val currencyCode = viewModel.currencyCode.collectAsState().value
    
    // Cálculos de cupo
    val valorNum = valor.toDoubleOrNull() ?: 0.0
    // Empty or unparseable fields become 0 instead of throwing, so the screen keeps rendering
    // while the user edits.
    val interesDouble = interes.toDoubleOrNull() ?: 0.0
    val cuotasInt = cuotas.toIntOrNull() ?: 0

    // Fórmula: Deuda actual = sum(saldos activos)
    // Los saldos llegan como texto formateado; se limpian antes de sumarlos
    val deudaActual = resumenCuentas?.activos?.sumOf { 
        // Example: "$1,250.50" loses its commas to give "$1250.50", then every character other
        // than digits, dot and minus is stripped to give "1250.50", which parses to 1250.5. A
        // balance that is null or still unparseable adds 0.
        it.saldo?.replace(",", "")?.replace(Regex("[^0-9.-]"), "")?.toDoubleOrNull() ?: 0.0 
    } ?: 0.0
    
    // A missing limit is treated as 0.
    val cupoTotal = resumenCuentas?.cupo_limite ?: 0.0
    // Goes negative when the active balances already exceed the limit, which makes every positive
    // amount exceed it.
    val cupoDisponible = cupoTotal - deudaActual
    
    // Validación: no exceder el cupo disponible
    val exceedsLimit = valorNum > cupoDisponible
    
    // Flat interest spread evenly over installments: valor 1000, interes 20, cuotas 24 gives 1000
    // × 1.2 / 24 = 50.0. Zero or invalid cuotas yields 0 instead of dividing by zero.
    val valorDiario = if (cuotasInt > 0) (valorNum * (1 + interesDouble / 100)) / cuotasInt else 0.0

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Nueva Venta", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Cerrar", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF00C853))
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFE1E2E1))
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // Selector de Fecha
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 16.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.Top
            ) {
                // All three boxes open the same dialog, and each ignores taps while dates are
                // locked. The dialog itself was built above with selectedDate as its initial day.
                DateBox(
                    value = selectedDate.get(Calendar.DAY_OF_MONTH).toString(),
                    icon = "+",
                    label = "Dia",
                    onClick = { if (!bloquearFechas) datePickerDialog.show() }
                )
                // Spanish short month name; "ene." is shown only if getDisplayName returns null.
                DateBox(
                    value = selectedDate.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale("es", "ES")) ?: "ene.",
                    icon = "+",
                    label = "Mes",
                    onClick = { if (!bloquearFechas) datePickerDialog.show() }
                )
                DateBox(
                    value = selectedDate.get(Calendar.YEAR).toString(),
                    icon = "+",
                    label = "Año",
                    onClick = { if (!bloquearFechas) datePickerDialog.show() }
                )
            }

            // Valor
            Text("Valor", modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.Bold, color = Color.Black, textAlign = TextAlign.Start)
            // isError only colours the field; blocking the save happens in the button's onClick.
            OutlinedTextField(
                value = valor,
                onValueChange = { valor = it },
                modifier = Modifier.fillMaxWidth().background(Color.White),
                textStyle = LocalTextStyle.current.copy(color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 18.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                isError = exceedsLimit
            )
            
            // Both figures are recomputed from the loaded accounts on each recomposition, and the
            // text turns red together with the error state of the amount field.
            Text(
                text = "Cupo Disponible: ${CurrencyUtils.formatCurrency(cupoDisponible, currencySymbol, currencyCode)} / ${CurrencyUtils.formatCurrency(cupoTotal, currencySymbol, currencyCode)}",
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp, bottom = 4.dp),
                fontSize = 12.sp,
                color = if (exceedsLimit) Color.Red else Color(0xFF388E3C)
            )
            // Shown in addition to the red summary line whenever the amount is above the remaining
            // limit.
            if (exceedsLimit) {
                Text(
                    text = "Este cliente superó el cupo. Disponible: ${CurrencyUtils.formatCurrency(cupoDisponible, currencySymbol, currencyCode)}",
                    modifier = Modifier.fillMaxWidth(),
                    fontSize = 12.sp,
                    color = Color.Red
                )
            }

            Spacer(Modifier.height(8.dp))
            // Two equal-weight columns split the row in half, with 8dp padding on each inner side
            // as a gap.
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                Column(modifier = Modifier.weight(1f).padding(end = 8.dp), horizontalAlignment = Alignment.Start) {
                    Text("Interes %", fontWeight = FontWeight.Bold, color = Color.Black)
                    OutlinedTextField(
                        value = interes,
                        onValueChange = { interes = it },
                        modifier = Modifier.fillMaxWidth().background(Color.White),
                        textStyle = LocalTextStyle.current.copy(color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 18.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
                Column(modifier = Modifier.weight(1f).padding(start = 8.dp), horizontalAlignment = Alignment.Start) {
                    Text("Cuotas", fontWeight = FontWeight.Bold, color = Color.Black)
                    OutlinedTextField(
                        value = cuotas,
                        onValueChange = { cuotas = it },
                        modifier = Modifier.fillMaxWidth().background(Color.White),
                        textStyle = LocalTextStyle.current.copy(color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 18.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
                    )
                }
            }

            // Valor Diario
            Spacer(Modifier.height(8.dp))
            Text("Valor Diario", modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.Bold, color = Color.Black, textAlign = TextAlign.Start)
            // Read-only display: enabled = false with an empty onValueChange. String.format uses
            // the device default locale, so the decimal separator may be a comma.
            OutlinedTextField(
                value = String.format("%.2f", valorDiario),
                onValueChange = { },
                modifier = Modifier.fillMaxWidth().background(Color(0xFFEEEEEE)),
                enabled = false,
                textStyle = LocalTextStyle.current.copy(color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            )

            Spacer(Modifier.height(8.dp))
            Text("Agregar Detalle", modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.Bold, color = Color.Black, textAlign = TextAlign.Start)
            // Sent to addLoan exactly as typed, with no trimming or length check.
            OutlinedTextField(
                value = detalle,
                onValueChange = { detalle = it },
                modifier = Modifier.fillMaxWidth().background(Color.White),
                textStyle = LocalTextStyle.current.copy(color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            )
            Spacer(Modifier.height(24.dp))
            
            // The button is enabled whenever the amount is positive, even over the limit; in that
            // case a tap only shows a Toast and nothing is submitted, and the grey colour marks it
            // as blocked.
            Button(
                onClick = {
                    if (exceedsLimit) {
                        Toast.makeText(context, "El valor excede el cupo disponible", Toast.LENGTH_SHORT).show()
                    } else {
                        // Locale.US keeps the digits ASCII whatever the device locale is.
                        val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.US)
                        // onSuccess returns to the previous screen for every code, and only code 0
                        // adds a Toast first. onError shows the message and stays here with the
                        // form intact, so the user can retry.
                        viewModel.addLoan(
                            clienteId = clienteId,
                            cobroId = cobroId,
                            valor = valorNum,
                            interes = interesDouble,
                            cuotas = cuotasInt,
                            detalle = detalle,
                            fechaInicio = sdf.format(selectedDate.time),
                            onSuccess = { code ->
                                if (code == 0) { // 0 = Guardado localmente por falta de conexion
                                    Toast.makeText(context, "Cuenta guardada, se sincronizará cuando haya internet", Toast.LENGTH_LONG).show()
                                }
                                onBack()
                            },
                            onError = { err ->
                                Toast.makeText(context, err, Toast.LENGTH_LONG).show()
                            }
                        )
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = valorNum > 0,
                colors = ButtonDefaults.buttonColors(containerColor = if (!exceedsLimit && valorNum > 0) Color(0xFF00E676) else Color(0xFFBDBDBD))
            ) {
                // The spinner replaces the label but does not disable the button.
                if (addLoanLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Guardar Venta", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
            
            Spacer(Modifier.height(16.dp))
            // Same exit as the back arrow: leaves without saving, and the typed values are not
            // sent anywhere.
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text("CANCELAR", color = Color.LightGray)
            }
        }
    }
}

/**
 * Draws a fixed 90dp white card with the icon text above the value, and the label below it outside
 * the card; the whole card is the click target, and the label is not clickable.
 */
@Composable
fun DateBox(value: String, icon: String, label: String, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Card(
            modifier = Modifier
                .size(90.dp)
                .clickable(onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
            border = BorderStroke(1.dp, Color(0xFFB0BEC5))
        ) {
            Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize()) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    Text(icon, color = Color.Black, fontSize = 20.sp, fontWeight = FontWeight.Bold)
                    Text(value, color = Color.Black, fontSize = 24.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Text(label, color = Color.Black, fontSize = 12.sp, fontWeight = FontWeight.Medium)
    }
}
