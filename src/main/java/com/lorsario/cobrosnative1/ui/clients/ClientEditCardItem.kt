/*
 * Renders a card for editing a client's business name, address and phone, plus a button that
 * fetches the device's current coordinates. The three text fields and the location results are
 * held in MutableState objects passed in by the caller, so the edits and coordinates are read back
 * through those same objects. Tapping the button first checks the location permissions: if neither
 * is granted it only asks for them, and otherwise it calls getPreciseLocation. The callback stores
 * coordinates only when the fix is accurate enough, and sets a status message in every case.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat

/**
 * Tarjeta de edición con campos de negocio, dirección, teléfono y botón de GPS.
 */
class ClientEditCardItem(
    private val context: Context,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val negocioState: MutableState<String>,
    private val direccionState: MutableState<String>,
    private val telefonoState: MutableState<String>,
    private val locationMessageState: MutableState<String?>,
    private val currentLatState: MutableState<Double?>,
    private val currentLngState: MutableState<Double?>
) {

    /**
     * Must be called inside a lazy list item, since it takes the item's LazyItemScope; every field
     * reads and writes the caller-owned states, so typing is reflected through them on the next
     * recomposition.
     */
    @Composable
    fun Render(scope: LazyItemScope) {
        with(scope) {
            Card(
                modifier = Modifier.fillMaxWidth(),
                colors = CardDefaults.cardColors(containerColor = Color.White),
                shape = RoundedCornerShape(16.dp)
            ) {
                Column(
                    modifier = Modifier.padding(
                        horizontal = 16.dp,
                        vertical = 12.dp
                    ),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    Text(
                        text = "Ubicación y Contacto",
                        fontSize = 14.sp,
                        fontWeight = FontWeight.SemiBold,
                        color = AtlasDarkBlue
                    )

                    OutlinedTextField(
                        value = negocioState.value,
                        onValueChange = { negocioState.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Nombre del negocio o razón social *") },
                        singleLine = true
                    )

                    // Unlike the other two fields this one omits singleLine, so an address may
                    // wrap onto several lines.
                    OutlinedTextField(
                        value = direccionState.value,
                        onValueChange = { direccionState.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Dirección") }
                    )

                    OutlinedTextField(
                        value = telefonoState.value,
                        onValueChange = { telefonoState.value = it },
                        modifier = Modifier.fillMaxWidth(),
                        label = { Text("Número telefónico") },
                        singleLine = true
                    )

                    // Column.spacedBy also puts 8 dp on each side of this spacer, so the gap
                    // between the phone field and the button is 8 + 8 + 8 = 24 dp.
                    Spacer(modifier = Modifier.height(8.dp))

                    // Remembered state local to this composition, not passed in by the caller,
                    // that disables the button while a lookup is pending so repeated taps cannot
                    // start overlapping requests.
                    val isLocating = remember { mutableStateOf(false) }

                    // Location is requested only if at least one of fine or coarse permission is
                    // already granted; having coarse permission alone is enough to proceed.
                    Button(
                        onClick = {
                            val hasFineLocation =
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.ACCESS_FINE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED

                            val hasCoarseLocation =
                                ContextCompat.checkSelfPermission(
                                    context,
                                    Manifest.permission.ACCESS_COARSE_LOCATION
                                ) == PackageManager.PERMISSION_GRANTED

                            if (!hasFineLocation && !hasCoarseLocation) {
                                // When neither permission is held, this tap only shows the system
                                // permission request and fetches no location, so nothing is reset
                                // and the user has to tap again.
                                permissionLauncher.launch(
                                    arrayOf(
                                        Manifest.permission.ACCESS_FINE_LOCATION,
                                        Manifest.permission.ACCESS_COARSE_LOCATION
                                    )
                                )
                            } else {
                                // The flag and the message are set before the request so that the
                                // button is disabled and the pending status is shown while
                                // getPreciseLocation runs.
                                isLocating.value = true
                                locationMessageState.value = "Buscando ubicación precisa..."
                                getPreciseLocation(context) { lat, lng, accuracy ->
                                    isLocating.value = false
                                    // Precisión máxima aceptada: 20 m.
                                    if (lat != null && lng != null && accuracy != null && accuracy <= PRECISE_ACCURACY_M) {
                                        // Coordinates are written only on an accurate fix, so a
                                        // weak or failed attempt keeps whatever coordinates were
                                        // stored earlier. toInt truncates, so an accuracy of 12.8
                                        // is shown as "precisión 12 m".
                                        currentLatState.value = lat
                                        currentLngState.value = lng
                                        locationMessageState.value =
                                            "Ubicación lista (precisión ${accuracy.toInt()} m)"
                                    } else if (lat != null && lng != null && accuracy != null) {
                                        // Reached when all three values are present but the
                                        // accuracy is above PRECISE_ACCURACY_M; the fix is thrown
                                        // away rather than stored.
                                        locationMessageState.value =
                                            "Señal GPS débil, intenta en otro lugar"
                                    } else {
                                        // Reached when any of lat, lng or accuracy is null.
                                        locationMessageState.value =
                                            "No se pudo obtener la ubicación, verifica el GPS"
                                    }
                                }
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !isLocating.value,
                        colors = ButtonDefaults.buttonColors(containerColor = AtlasGreen)
                    ) {
                        Text(text = "Obtener ubicación")
                    }

                    // Nothing is shown while the message is null. Text is red when it contains
                    // "Error", "Señal" or "No se pudo" (the failure messages above) and uses
                    // AtlasGreen otherwise.
                    locationMessageState.value?.let { msg ->
                        Text(
                            text = msg,
                            color = if (msg.contains("Error") || msg.contains("Señal") || msg.contains("No se pudo")) Color.Red else AtlasGreen,
                            fontSize = 12.sp
                        )
                    }
                }
            }
        }
    }

    /**
     * Colors shared by every instance; AtlasGreen fills the button and colors status messages that
     * are not failures, and AtlasDarkBlue is used for the card title.
     */
    companion object {
        private val AtlasGreen = androidx.compose.ui.graphics.Color(0xFF10B981)
        private val AtlasDarkBlue = androidx.compose.ui.graphics.Color(0xFF111827)
    }
}
