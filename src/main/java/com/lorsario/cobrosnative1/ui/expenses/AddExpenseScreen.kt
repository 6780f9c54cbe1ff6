/*
 * Collects a description, an amount and a receipt image, then hands them to
 * ClientsRepository.addExpense inside a coroutine. The picked content Uri is turned into a File by
 * uriToFile as soon as it arrives, so saving only ever deals with a file. All form values live in
 * remembered state and drive canSave, which together with isSaving decides whether the save button
 * is active; while a save runs, the button shows a spinner. Success shows a toast and leaves
 * through onBack, while a failure stays on the form and shows the error under the receipt status.
 */
package com.lorsario.cobrosnative1.ui.expenses

import android.net.Uri
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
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
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.uriToFile
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import java.io.File

/**
 * New expense with its receipt image. addExpense queues it when there is no connection, so both
 * cases end back on the previous screen.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddExpenseScreen(clientsRepository: ClientsRepository, onBack: () -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    var description by remember { mutableStateOf("") }
    var amount by remember { mutableStateOf("") }
    var receipt by remember { mutableStateOf<File?>(null) }
    var isSaving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    // GetContent returns a null Uri when the picker is closed without a choice; then nothing
    // changes and an earlier receipt stays attached.
    val receiptLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            val file = uriToFile(context, uri)
            // A failed conversion also keeps the previous receipt and only shows a toast.
            if (file != null) {
                receipt = file
            } else {
                Toast.makeText(context, "Error al procesar la imagen", Toast.LENGTH_SHORT).show()
            }
        }
    }

    val amountNum = amount.toDoubleOrNull() ?: 0.0
    // Recomputed on every recomposition from the three fields; a description made only of spaces
    // fails isNotBlank.
    val canSave = description.isNotBlank() && amountNum > 0 && receipt != null

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Nuevo Gasto", color = Color.White) },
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
            Text("Descripción", modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.Bold, color = Color.Black, textAlign = TextAlign.Start)
            OutlinedTextField(
                value = description,
                onValueChange = { description = it },
                modifier = Modifier.fillMaxWidth().background(Color.White),
                textStyle = LocalTextStyle.current.copy(color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 18.sp)
            )

            Spacer(Modifier.height(8.dp))
            Text("Valor", modifier = Modifier.fillMaxWidth(), fontWeight = FontWeight.Bold, color = Color.Black, textAlign = TextAlign.Start)
            OutlinedTextField(
                value = amount,
                onValueChange = { amount = it },
                modifier = Modifier.fillMaxWidth().background(Color.White),
                textStyle = LocalTextStyle.current.copy(color = Color.Black, fontWeight = FontWeight.Bold, fontSize = 18.sp),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number)
            )

            Spacer(Modifier.height(16.dp))
            Button(
                onClick = { receiptLauncher.launch("image/*") },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0575E6))
            ) {
                Text(if (receipt == null) "Adjuntar comprobante" else "Cambiar comprobante", color = Color.White, fontWeight = FontWeight.Bold)
            }
            Text(
                if (receipt == null) "Sin comprobante" else "Comprobante adjunto",
                modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                fontSize = 12.sp,
                color = if (receipt == null) Color.Gray else Color(0xFF388E3C)
            )

            // Set only by a failed save and cleared when the next save starts, so an old message
            // stays up while the user edits.
            error?.let {
                Text(it, modifier = Modifier.fillMaxWidth().padding(top = 8.dp), color = Color.Red, fontSize = 14.sp)
            }

            Spacer(Modifier.height(24.dp))
            // The click reads receipt into a local before launching, so the coroutine uploads the
            // file attached at tap time even if another image is picked meanwhile. The elvis
            // return makes the tap do nothing without a receipt; enabled already requires one
            // through canSave.
            Button(
                onClick = {
                    val file = receipt ?: return@Button
                    isSaving = true
                    error = null
                    // Main keeps the Toast and onBack on the UI thread whatever thread addExpense resumes on.
                    scope.launch(Dispatchers.Main) {
                        // The description is trimmed only here, while canSave checks it untrimmed;
                        // amountNum is the value parsed in the composition that built this click
                        // handler.
                        val result = clientsRepository.addExpense(description.trim(), amountNum, file)
                        // Reset before checking the result so that a failure re-enables the button
                        // for another try.
                        isSaving = false
                        if (result.isSuccess) {
                            Toast.makeText(context, "Gasto guardado", Toast.LENGTH_SHORT).show()
                            onBack()
                        } else {
                            // An exception without a message falls back to the fixed text.
                            error = result.exceptionOrNull()?.message ?: "Error al guardar el gasto"
                        }
                    }
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = canSave && !isSaving,
                colors = ButtonDefaults.buttonColors(containerColor = if (canSave) Color(0xFF00E676) else Color(0xFFBDBDBD))
            ) {
                // While saving, the button is disabled, so it shows the theme's disabled colours
                // rather than the colour chosen from canSave, with this spinner in place of the
                // label.
                if (isSaving) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Guardar Gasto", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }

            Spacer(Modifier.height(16.dp))
            // Leaves the same way as the top bar's back arrow, discarding whatever was typed or
            // attached.
            TextButton(onClick = onBack, modifier = Modifier.fillMaxWidth()) {
                Text("CANCELAR", color = Color.LightGray)
            }
        }
    }
}
