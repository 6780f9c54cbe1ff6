/*
 * Lists the manual route's clients in the order the view model provides them and numbers each card
 * by its position, starting from 1. fetchManualRouteClients is requested when the screen enters
 * composition, and both the list and the view model's isLoading flag are collected. The body shows
 * a spinner only while loading with no clients yet, a message when the list is empty, and
 * otherwise a header plus one card per client. Tapping a card passes that client to
 * onClientSelected, and the back arrow calls onBack.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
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
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.ClienteDto

/**
 * The clients who paid on the last collection day before today, in the order they paid.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ManualRouteScreen(
    clientsViewModel: ClientsViewModel,
    onClientSelected: (ClienteDto) -> Unit,
    onBack: () -> Unit
) {
    // Keyed on Unit, so it runs each time this screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { clientsViewModel.fetchManualRouteClients() }
    val routeClients by clientsViewModel.manualRouteClients.collectAsState()
    val loading by clientsViewModel.isLoading.collectAsState()

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Ruta Manual", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.Default.ArrowBack, "Atrás", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF10B981))
            )
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().background(Color(0xFFF3F4F6)).padding(padding)) {
            // If loading starts while clients are already shown, the old list stays on screen
            // instead of the spinner.
            if (loading && routeClients.isEmpty()) {
                CircularProgressIndicator(modifier = Modifier.align(Alignment.Center), color = Color(0xFF10B981))
            } else if (routeClients.isEmpty()) {
                Text(
                    "No hay pagos del último día de cobro",
                    color = Color(0xFF6B7280),
                    modifier = Modifier.align(Alignment.Center).padding(16.dp)
                )
            } else {
                LazyColumn(
                    modifier = Modifier.fillMaxSize(),
                    contentPadding = PaddingValues(16.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp)
                ) {
                    item {
                        Text("ORDEN DEL ÚLTIMO DÍA DE COBRO", color = Color(0xFF6B7280), fontSize = 11.sp, fontWeight = FontWeight.Medium)
                    }
                    // Keys are client ids, so each id may appear only once in the list, because
                    // Compose rejects duplicate keys in a lazy list.
                    itemsIndexed(routeClients, key = { _, client -> client.id }) { index, client ->
                        Card(
                            modifier = Modifier.fillMaxWidth().clickable { onClientSelected(client) },
                            shape = RoundedCornerShape(12.dp),
                            colors = CardDefaults.cardColors(containerColor = Color.White),
                            border = BorderStroke(1.dp, Color(0xFFE5E7EB))
                        ) {
                            Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                                Box(
                                    modifier = Modifier.size(32.dp).background(Color(0xFFD1FAE5), CircleShape),
                                    contentAlignment = Alignment.Center
                                ) {
                                    // index counts only client items, not the header, so the first
                                    // client shows 1.
                                    Text("${index + 1}", color = Color(0xFF10B981), fontWeight = FontWeight.Bold)
                                }
                                Spacer(Modifier.width(12.dp))
                                // weight(1f) lets the text take the width left after the badge and
                                // the spacer.
                                Column(modifier = Modifier.weight(1f)) {
                                    // listOfNotNull drops a missing first or last name; when both
                                    // are missing, the line is empty.
                                    Text(
                                        listOfNotNull(client.nombre, client.apellido).joinToString(" "),
                                        color = Color(0xFF111827),
                                        fontWeight = FontWeight.SemiBold
                                    )
                                    // The business line appears only for a non-blank negocio and
                                    // is cut to one line with an ellipsis.
                                    client.negocio?.takeIf { it.isNotBlank() }?.let {
                                        Text(it, color = Color(0xFF6B7280), fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }
}
