/*
 * Renders one card for editing a client's main data inside a lazy list. It shows the assigned
 * collection route as plain text, binds the name and surname fields to state held by the caller,
 * and shows the ID number in a disabled field.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsario.cobrosnative1.data.remote.ClienteDto

/**
 * The caller owns nombre and apellido. This class only reads and writes their values, so any save
 * must read those same state objects.
 */
class ClientEditItem(
    private val cliente: ClienteDto,
    private val cedula: String,
    private val nombre: MutableState<String>,
    private val apellido: MutableState<String>,
) {
    /**
     * As an extension on LazyItemScope, it can only be called from within a lazy list item block.
     */
    @Composable
    fun LazyItemScope.Content() {
        Card(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(16.dp),
            colors = CardDefaults.cardColors(containerColor = Color.White),
        ) {
            Column(
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                Text("Datos Principales", color = Color(0xFF111827), fontWeight = FontWeight.SemiBold, fontSize = 14.sp)
                Text("Asignar a Ruta (Cobro)", color = Color(0xFF6B7280), fontSize = 12.sp)
                // A null nombre_cobro shows "-" rather than an empty line.
                Text(cliente.nombre_cobro ?: "-", color = Color(0xFF111827), fontSize = 14.sp)
                // Each keystroke replaces nombre.value, which redraws the field with the new text.
                // No trimming or validation happens here.
                OutlinedTextField(nombre.value, { nombre.value = it }, Modifier.fillMaxWidth(), label = { Text("Nombre") }, singleLine = true)
                OutlinedTextField(apellido.value, { apellido.value = it }, Modifier.fillMaxWidth(), label = { Text("Apellido") }, singleLine = true)
                // The ID number is shown but cannot be edited
                OutlinedTextField(cedula, {}, Modifier.fillMaxWidth(), enabled = false, label = { Text("Cédula") }, singleLine = true)
            }
        }
    }
}
