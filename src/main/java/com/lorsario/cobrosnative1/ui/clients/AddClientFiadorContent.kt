/*
 * Lays out a titled section of two single-line text fields whose text lives in MutableState
 * objects owned by the caller. Each field shows the current state value and writes every edit
 * straight back into it, so the caller reads the entered guarantor data from those same states.
 * Nothing here validates or trims the input.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.foundation.layout.Spacer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

// Card body with the optional guarantor (fiador) name and phone fields.
@Composable
internal fun ColumnScope.AddClientFiadorContent(
    nombreFiador: MutableState<String>,
    telefonoFiador: MutableState<String>
) {
        // This inner column adds 16 dp of padding around the section and stacks its children from
        // the top, aligned to the start.
        Column(modifier = Modifier.padding(16.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                    Text("Fiador (Opcional)", fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
                    Divider()
                    // Each 8 dp spacer separates the divider from the first field, and the first
                    // field from the second.
                    Spacer(Modifier.height(8.dp))
                    Text("Nombre Fiador", color = Color.Gray, fontSize = 12.sp)
                    // Without this write back into nombreFiador, typing would not change the
                    // field, because it only shows the state's value.
                    OutlinedTextField(value = nombreFiador.value, onValueChange = { nombreFiador.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                    Spacer(Modifier.height(8.dp))
                    Text("Teléfono Fiador", color = Color.Gray, fontSize = 12.sp)
                    OutlinedTextField(value = telefonoFiador.value, onValueChange = { telefonoFiador.value = it }, modifier = Modifier.fillMaxWidth(), singleLine = true)
                }
}
