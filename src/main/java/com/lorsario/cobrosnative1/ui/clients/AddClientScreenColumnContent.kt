/*
 * Builds the location-and-contact section of the add-client form as a composable bound to
 * `MutableState` holders that the caller owns. Three single-line fields write each keystroke
 * straight into the business-name, address and phone states. A GPS button checks location
 * permission on every tap, then either asks for permission or calls `startLocation`. An optional
 * status line appears below the button. This code only reads `locatingState` and
 * `locationMessageState`, so whoever owns them controls whether the button is enabled and what
 * message shows.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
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
import androidx.core.content.ContextCompat
import androidx.compose.foundation.layout.Spacer

@Suppress("SpellCheckingInspection")
internal class AddClientScreenColumnContent(
    private val negocioState: MutableState<String>,
    private val direccionState: MutableState<String>,
    private val telefonoState: MutableState<String>,
    private val context: Context,
    private val startLocation: () -> Unit,
    private val locationPermissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val locatingState: MutableState<Boolean>,
    private val locationMessageState: MutableState<String?>
) : @Composable (ColumnScope) -> Unit {
    /**
     * The `columnScope` argument is not used; the content nests its own padded `Column`, so it
     * stacks vertically even inside a non-column parent.
     */
    @Composable
    override fun invoke(columnScope: ColumnScope) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Text(
                text = "Ubicación y Contacto",
                modifier = Modifier.padding(bottom = 8.dp),
                fontWeight = FontWeight.Bold
            )
            Divider()
            
            // Nombre del Negocio
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = "Nombre Negocio", color = Color.Gray, fontSize = 12.sp)
            // Stores raw input with no trimming or validation, so any checks must happen wherever
            // the states are read.
            OutlinedTextField(
                value = negocioState.value ?: "",
                onValueChange = { negocioState.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = AddClientFormSlots.negocioPlaceholder,
                singleLine = true
            )

            // Dirección
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = "Dirección", color = Color.Gray, fontSize = 12.sp)
            // Like the business field, each edit replaces `direccionState` with exactly what was
            // typed.
            OutlinedTextField(
                value = direccionState.value ?: "",
                onValueChange = { direccionState.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = AddClientFormSlots.direccionPlaceholder,
                singleLine = true
            )

            // Teléfono Cliente
            Spacer(modifier = Modifier.height(8.dp))
            Text(text = "Teléfono Cliente", color = Color.Gray, fontSize = 12.sp)
            // The field sets no keyboard type, so phone input is free text and may contain any
            // characters.
            OutlinedTextField(
                value = telefonoState.value ?: "",
                onValueChange = { telefonoState.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = AddClientFormSlots.telefonoPlaceholder,
                singleLine = true
            )

            // Botón de GPS
            Spacer(modifier = Modifier.height(8.dp))
            // Either fine or coarse permission is enough to proceed. The check runs on every
            // click, so a permission granted or revoked later is picked up on the next tap.
            Button(
                onClick = {
                    val hasFine = ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                    val hasCoarse = ContextCompat.checkSelfPermission(
                        context,
                        Manifest.permission.ACCESS_COARSE_LOCATION
                    ) == PackageManager.PERMISSION_GRANTED
                    
                    if (!hasFine && !hasCoarse) {
                        // Requests both permissions together. The result is delivered to the
                        // launcher's own callback, not back to this click handler.
                        locationPermissionLauncher.launch(
                            arrayOf(
                                Manifest.permission.ACCESS_FINE_LOCATION,
                                Manifest.permission.ACCESS_COARSE_LOCATION
                            )
                        )
                        // Returning here means `startLocation` is never called from a click that
                        // had neither permission.
                        return@Button
                    }
                    
                    startLocation()
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(44.dp),
                enabled = !locatingState.value,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981)),
                content = AddClientFormSlots.gpsButtonContent
            )

            // A null message hides the line entirely, while an empty string still renders an empty
            // `Text`.
            locationMessageState.value?.let { message ->
                Text(
                    text = message,
                    color = if (message.contains("Señal") || message.contains("No se pudo") || message.contains("denegado")) {
                        // The substring match is case-sensitive. For example, "Permiso denegado"
                        // turns red, but "Denegado" does not match and stays in the success color.
                        Color.Red
                    } else {
                        // Any other message uses the same color as the GPS button, marking it as a
                        // non-error status.
                        Color(0xFF10B981)
                    },
                    fontSize = 12.sp
                )
            }
        }
    }
}
