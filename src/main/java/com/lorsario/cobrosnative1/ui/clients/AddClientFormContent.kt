/*
 * Renders the main-data part of an add-client form as a padded column: a bold heading and a
 * divider, then four labelled single-line text fields. Each field shows one of the four string
 * states passed to the constructor, so the caller owns and reads the values. Name, surname and ID
 * store whatever text is typed into their state; the route field only shows its state's value.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Divider
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

class AddClientFormContent(
    private val nombre: MutableState<String>,
    private val apellido: MutableState<String>,
    private val cedula: MutableState<String>,
    private val ruta: MutableState<String>
) {
    @Composable
    fun ColumnScope.Content() {
        Column(
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
            modifier = Modifier.padding(16.dp)
        ) {
            Text(
                "Datos Principales", 
                fontWeight = FontWeight.Bold, 
                modifier = Modifier.padding(bottom = 8.dp)
            )
            Divider()
            Spacer(modifier = Modifier.height(8.dp))
            Text("Asignar a Ruta (Cobro) *", color = Color.Gray, fontSize = 12.sp)
            // The field still shows ruta.value, so a change to that state made elsewhere appears
            // here on the next recomposition.
            OutlinedTextField(
                value = ruta.value,
                // Typed input is ignored; the route is not changed through this field.
                onValueChange = { },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text("Nombre *", color = Color.Gray, fontSize = 12.sp)
            // Typed text is stored as given, with no trimming or check, so an empty name is
            // accepted here even though the label marks it with an asterisk.
            OutlinedTextField(
                value = nombre.value,
                onValueChange = { nombre.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Ej: Juan Pueblo") },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text("Apellido", color = Color.Gray, fontSize = 12.sp)
            OutlinedTextField(
                value = apellido.value,
                onValueChange = { apellido.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Ej: Perez") },
                singleLine = true
            )
            Spacer(modifier = Modifier.height(8.dp))
            Text("Cédula / DNI", color = Color.Gray, fontSize = 12.sp)
            // The placeholder is only a hint shown while the field is empty; no format is enforced
            // on the stored text.
            OutlinedTextField(
                value = cedula.value,
                onValueChange = { cedula.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text("Ej: 000-000000-0000E") },
                singleLine = true
            )
        }
    }
}
