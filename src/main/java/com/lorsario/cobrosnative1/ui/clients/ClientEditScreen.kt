/*
 * Builds the client edit form. Each field is a Compose state seeded from the ClienteDto, with null
 * text turned into an empty string, and keyed on client.id: switching to another client reseeds
 * the form, while recomposition keeps what was typed. The states go to the section composables
 * below, which read and write them. The save button gathers the trimmed values into ClientEditData
 * for viewModel.updateClient. The view model's editLoading and editError flows drive the button
 * spinner and the red error line.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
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
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorsario.cobrosnative1.data.ClientEditData
import com.lorsario.cobrosnative1.data.remote.ClienteDto

/**
 * Edits the client's data and saves through updateClient; offline the repository queues the edit.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientEditScreen(
    client: ClienteDto,
    viewModel: ClientsViewModel,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    val nombre = remember(client.id) { mutableStateOf(client.nombre ?: "") }
    val apellido = remember(client.id) { mutableStateOf(client.apellido ?: "") }
    val negocio = remember(client.id) { mutableStateOf(client.negocio ?: "") }
    val direccion = remember(client.id) { mutableStateOf(client.direccion ?: "") }
    val telefono = remember(client.id) { mutableStateOf(client.telefono ?: "") }
    val nombreFiador = remember(client.id) { mutableStateOf(client.nombre_fiador ?: "") }
    val telefonoFiador = remember(client.id) { mutableStateOf(client.telefono_fiador ?: "") }
    // Coordinates stay nullable rather than defaulting to zero, so a client with no stored
    // position sends null in ClientEditData unless the location card, which receives these two
    // states, writes a value.
    val currentLat = remember(client.id) { mutableStateOf(client.lat) }
    val currentLng = remember(client.id) { mutableStateOf(client.lng) }
    // Unlike the fields, this is not keyed on client.id; it starts null and is set by the
    // permission callback below or by the card that receives it.
    val locationMessage = remember { mutableStateOf<String?>(null) }
    // collectAsState subscribes to the view model's flows, so each change to the loading flag or
    // error recomposes the button and the error text.
    val editLoading by viewModel.editLoading.collectAsState()
    val editError by viewModel.editError.collectAsState()

    // The result maps each requested permission to whether it was granted. The message appears
    // only when none was granted: fine denied but coarse granted gives no message, which matches
    // the location helpers accepting either one.
    val permissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.none { it }) locationMessage.value = "Error: permiso de ubicación denegado"
    }

    // The Scaffold padding is not applied as a modifier; the list adds its top and bottom parts to
    // its own 16.dp content padding, so rows start below the app bar yet scroll under it.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Modificar Cliente", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, "Atrás", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF10B981))
            )
        }
    ) { padding ->
        LazyColumn(
            modifier = Modifier.fillMaxSize().background(Color(0xFFF3F4F6)),
            contentPadding = PaddingValues(
                start = 16.dp, end = 16.dp,
                top = padding.calculateTopPadding() + 16.dp,
                bottom = padding.calculateBottomPadding() + 16.dp
            ),
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            item {
                // The cedula goes in as a plain string, with null shown as empty, not as a state,
                // so nothing typed there can reach ClientEditData; only nombre and apellido are
                // writable from this item.
                with(ClientEditItem(client, client.cedula ?: "", nombre, apellido)) { Content() }
            }
            item {
                // The card gets the permission launcher and the message and coordinate states, so
                // any location it obtains lands in currentLat and currentLng and is saved with the
                // form.
                ClientEditCardItem(context, permissionLauncher, negocio, direccion, telefono, locationMessage, currentLat, currentLng).Render(this)
            }
            item {
                Card(
                    modifier = Modifier.fillMaxWidth(),
                    shape = RoundedCornerShape(16.dp),
                    colors = CardDefaults.cardColors(containerColor = Color.White)
                ) {
                    // The guarantor fields write straight into nombreFiador and telefonoFiador,
                    // which the save button reads.
                    AddClientFiadorContent(nombreFiador, telefonoFiador)
                }
            }
            item {
                // The error line shows while editError is non-null; nothing on this screen clears
                // it.
                editError?.let { Text(it, color = Color.Red) }
                // Every value is trimmed on save, for example "  Ana " becomes "Ana". The blank
                // check runs on the untrimmed name, but isBlank ignores whitespace, so a name of
                // only spaces is rejected as well.
                Button(
                    onClick = {
                        if (nombre.value.isBlank()) {
                            // Only the name is required; every other field may be saved empty.
                            Toast.makeText(context, "El nombre es obligatorio", Toast.LENGTH_SHORT).show()
                            return@Button
                        }
                        viewModel.updateClient(
                            ClientEditData(
                                nombre = nombre.value.trim(),
                                apellido = apellido.value.trim(),
                                negocio = negocio.value.trim(),
                                telefono = telefono.value.trim(),
                                direccion = direccion.value.trim(),
                                nombreFiador = nombreFiador.value.trim(),
                                telefonoFiador = telefonoFiador.value.trim(),
                                lat = currentLat.value,
                                lng = currentLng.value
                            ),
                            client
                        ) {
                            // editMessage is read when the callback runs; if it is null no toast
                            // appears, but the screen still navigates back.
                            viewModel.editMessage.value?.let { Toast.makeText(context, it, Toast.LENGTH_SHORT).show() }
                            onBackClick()
                        }
                    },
                    modifier = Modifier.fillMaxWidth().height(50.dp),
                    enabled = !editLoading,
                    colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                ) {
                    // The same flag disables the button, so while an update is loading it shows a
                    // spinner and ignores taps.
                    if (editLoading) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White)
                    else Text("GUARDAR CAMBIOS", fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}
