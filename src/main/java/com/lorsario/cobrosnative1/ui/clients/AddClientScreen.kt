package com.lorsario.cobrosnative1.ui.clients

import android.graphics.BitmapFactory
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.MyLocation
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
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
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorsario.cobrosnative1.uriToFile
import java.io.File

// Placeholders and the GPS button label of the add-client form.
internal object AddClientFormSlots {
    val negocioPlaceholder: @Composable () -> Unit = { Text("Ej: Pulpería La Esperanza") }
    val direccionPlaceholder: @Composable () -> Unit = { Text("Ej: Barrio Central, casa 12") }
    val telefonoPlaceholder: @Composable () -> Unit = { Text("Ej: 8888-8888") }
    val gpsButtonContent: @Composable RowScope.() -> Unit = {
        Icon(Icons.Default.MyLocation, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text("Obtener ubicación GPS")
    }
}

/**
 * New client form. Saves through addClient; offline the repository keeps a provisional client
 * with a negative id and queues ADD_CLIENT.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AddClientScreen(
    clientsViewModel: ClientsViewModel,
    onBackClick: () -> Unit,
    cobroId: Int
) {
    val context = LocalContext.current
    val nombre = remember { mutableStateOf("") }
    val apellido = remember { mutableStateOf("") }
    val cedula = remember { mutableStateOf("") }
    val ruta = remember { mutableStateOf("") }
    val negocio = remember { mutableStateOf("") }
    val direccion = remember { mutableStateOf("") }
    val telefono = remember { mutableStateOf("") }
    val nombreFiador = remember { mutableStateOf("") }
    val telefonoFiador = remember { mutableStateOf("") }
    val lat = remember { mutableStateOf<Double?>(null) }
    val lng = remember { mutableStateOf<Double?>(null) }
    val locating = remember { mutableStateOf(false) }
    val locationMessage = remember { mutableStateOf<String?>(null) }
    val photoFile = remember { mutableStateOf<File?>(null) }
    val loading = clientsViewModel.addClientLoading.collectAsState()
    val clients by clientsViewModel.clients.collectAsState()

    // The route field shows the name of the cobro the client goes to.
    LaunchedEffect(clients, cobroId) {
        ruta.value = clients.firstOrNull { cobroId == 0 || it.cobro_id == cobroId }?.nombre_cobro ?: ""
    }

    val startLocation: () -> Unit = {
        locating.value = true
        locationMessage.value = "Buscando ubicación precisa..."
        getPreciseLocation(context) { la, ln, accuracy ->
            locating.value = false
            if (la != null && ln != null && accuracy != null && accuracy <= PRECISE_ACCURACY_M) {
                lat.value = la
                lng.value = ln
                locationMessage.value = "Ubicación lista (precisión ${accuracy.toInt()} m)"
            } else if (la != null && ln != null && accuracy != null) {
                locationMessage.value = "Señal GPS débil, intenta en otro lugar"
            } else {
                locationMessage.value = "No se pudo obtener la ubicación, verifica el GPS"
            }
        }
    }
    val locationPermissionLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestMultiplePermissions()) { result ->
        if (result.values.any { it }) startLocation() else locationMessage.value = "Permiso de ubicación denegado"
    }
    val photoPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            val file = uriToFile(context, uri)
            if (file != null) photoFile.value = file
            else Toast.makeText(context, "Error al procesar la imagen", Toast.LENGTH_SHORT).show()
        }
    }

    val form = remember { AddClientFormContent(nombre, apellido, cedula, ruta) }
    val columnContent = AddClientScreenColumnContent(
        negocio, direccion, telefono, context, startLocation, locationPermissionLauncher, locating, locationMessage
    )

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Nuevo Cliente", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, "Atrás", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF10B981))
            )
        }
    ) { padding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(Color(0xFFF3F4F6))
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(16.dp)
        ) {
            val cardColors = CardDefaults.cardColors(containerColor = Color.White)
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = cardColors) {
                with(form) { Content() }
            }
            Spacer(Modifier.height(12.dp))
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = cardColors) { columnContent(this) }
            Spacer(Modifier.height(12.dp))
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = cardColors) {
                AddClientFiadorContent(nombreFiador, telefonoFiador)
            }
            Spacer(Modifier.height(12.dp))
            Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(16.dp), colors = cardColors) {
                Column(modifier = Modifier.padding(16.dp)) {
                    Text("Foto (Opcional)", fontWeight = FontWeight.Bold, modifier = Modifier.padding(bottom = 8.dp))
                    HorizontalDivider()
                    Spacer(Modifier.height(8.dp))
                    photoFile.value?.let { file ->
                        remember(file) { BitmapFactory.decodeFile(file.path)?.asImageBitmap() }?.let { bmp ->
                            Image(bmp, contentDescription = "Foto seleccionada", modifier = Modifier.size(96.dp), contentScale = ContentScale.Crop)
                            Spacer(Modifier.height(8.dp))
                        }
                    }
                    OutlinedButton(onClick = { photoPicker.launch("image/*") }, modifier = Modifier.fillMaxWidth()) {
                        Text(if (photoFile.value == null) "Seleccionar foto" else "Cambiar foto")
                    }
                }
            }
            Spacer(Modifier.height(24.dp))
            Button(
                onClick = {
                    if (nombre.value.isBlank()) {
                        Toast.makeText(context, "El nombre es obligatorio", Toast.LENGTH_SHORT).show()
                        return@Button
                    }
                    clientsViewModel.addClient(
                        cobroId = cobroId,
                        nombre = nombre.value.trim(),
                        apellido = apellido.value.trim(),
                        cedula = cedula.value.trim(),
                        negocio = negocio.value.trim(),
                        telefono = telefono.value.trim(),
                        direccion = direccion.value.trim(),
                        nombreFiador = nombreFiador.value.trim(),
                        telefonoFiador = telefonoFiador.value.trim(),
                        lat = lat.value,
                        lng = lng.value,
                        photoFile = photoFile.value,
                        onSuccess = { id ->
                            // A negative id is the provisional client kept while offline.
                            val msg = if (id > 0) "Cliente creado" else "Cliente guardado, se sincronizará cuando haya internet"
                            Toast.makeText(context, msg, Toast.LENGTH_LONG).show()
                            onBackClick()
                        },
                        onError = { err -> Toast.makeText(context, err, Toast.LENGTH_LONG).show() }
                    )
                },
                modifier = Modifier.fillMaxWidth().height(50.dp),
                enabled = !loading.value,
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
            ) {
                AddClientButtonContent(loading)
            }
            Spacer(Modifier.height(8.dp))
            TextButton(onClick = onBackClick, modifier = Modifier.fillMaxWidth()) {
                Text("CANCELAR", color = Color.Gray)
            }
        }
    }
}
