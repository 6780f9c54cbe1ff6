/*
 * Shows the route's clients as a list the user can reorder and save. The view model's clients and
 * customRouteOrder flows are collected, and whenever either changes, an effect rebuilds
 * localClients: clients in the saved order come first, by their saved position, and the rest
 * follow. localClients is the one editable list. It goes to the row content together with the row
 * height in pixels, and Guardar sends its ids, in their current order, to saveCustomRouteOrder.
 * The saved order is requested once when the screen appears.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.currentComposer
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lorsario.cobrosnative1.data.remote.ClienteDto

// Height of one route card (content, paddings and spacing): a drag of this many pixels moves it one place.
private val customRouteRowHeight = 76.dp

/**
 * The route's clients in the saved order, those not in it after; the handle drags a client to
 * another place and "Guardar" keeps the order for this cobro.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun CustomRouteScreen(
    clientsViewModel: ClientsViewModel,
    onClientSelected: (ClienteDto) -> Unit,
    onBack: () -> Unit
) {
    val context = LocalContext.current
    val clients by clientsViewModel.clients.collectAsState()
    val order by clientsViewModel.customRouteOrder.collectAsState()
    // Remembered without a key, so it survives recomposition. The effect below overwrites it
    // whenever clients or order emit, which drops any reordering not yet saved.
    val localClients = remember { mutableStateOf<List<ClienteDto>>(emptyList()) }
    // Converted with the current density; for example, 76 dp at density 2.0 is 152 px.
    val itemHeightPx = with(LocalDensity.current) { customRouteRowHeight.toPx() }

    LaunchedEffect(Unit) { clientsViewModel.loadCustomRouteOrder() }
    LaunchedEffect(clients, order) {
        // Maps each saved id to its place, and a repeated id keeps its last index. Example: order
        // [7, 3] gives {7→0, 3→1}, so clients [3, 5, 7] split into [3, 7] and [5] and become [7,
        // 3, 5]. Saved ids with no matching client are ignored, and partition keeps the rest in
        // their incoming order.
        val position = order.withIndex().associate { (index, id) -> id to index }
        val (inOrder, rest) = clients.partition { it.id in position }
        localClients.value = inOrder.sortedBy { position[it.id] } + rest
    }

    // Guardar sends every id in localClients, including clients that were not in the saved order,
    // so after a save all of them have a place.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ruta Personalizada", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Atrás", tint = Color.White)
                    }
                },
                actions = {
                    TextButton(onClick = {
                        clientsViewModel.saveCustomRouteOrder(localClients.value.map { it.id }) { ok ->
                            Toast.makeText(context, if (ok) "Orden guardado" else "No se pudo guardar el orden", Toast.LENGTH_SHORT).show()
                        }
                    }) {
                        Text("Guardar", color = Color.White, fontWeight = FontWeight.Bold)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF10B981))
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF3F4F6)).padding(padding)) {
            val items = localClients.value
            // Also shown on the first frame, before the effect has filled localClients.
            if (items.isEmpty()) {
                Text("No hay clientes en la ruta", color = Color(0xFF6B7280), modifier = Modifier.align(Alignment.Center))
            } else {
                val row = CustomRouteItem(items, onClientSelected, localClients, itemHeightPx)
                LazyColumn(modifier = Modifier.fillMaxSize(), contentPadding = PaddingValues(vertical = 8.dp)) {
                    // Keys come from client ids, so a moved item keeps its identity rather than
                    // being treated as a new one.
                    items(
                        count = items.size,
                        key = CustomRouteKey({ it.id }, items),
                        contentType = CustomRouteContentType(CustomRouteContentTypeDefault, items)
                    ) { index -> row(this, index, currentComposer, 0) }
                }
            }
        }
    }
}
