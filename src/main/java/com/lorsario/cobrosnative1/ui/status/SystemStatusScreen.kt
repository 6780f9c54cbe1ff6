/*
 * Shows the system status for SystemStatusViewModel. Its seven StateFlows are collected as Compose
 * state, so any change in the view model recomposes the screen. StatusCard builds three cards:
 * server reachability with a Verificar button that calls checkServer, the time of the last sync,
 * and the pending transaction queue. Below the cards, a button calls syncNow and shows its
 * progress and result message. The screen only reads state and forwards clicks; all network and
 * database work runs in the view model.
 */
package com.lorsario.cobrosnative1.ui.status

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Each collected flow holds one piece of the view model's state, and a Card-based helper lays out
 * each section.
 */
@Composable
fun SystemStatusScreen(viewModel: SystemStatusViewModel, onBack: () -> Unit) {
    // Collection lasts while the screen is composed. pendingTransactions and lastSync are shared
    // WhileSubscribed, so this collection keeps their repository flows running.
    val pending by viewModel.pendingTransactions.collectAsState()
    val lastSync by viewModel.lastSync.collectAsState()
    val serverOnline by viewModel.serverOnline.collectAsState()
    val serverMessage by viewModel.serverMessage.collectAsState()
    val isChecking by viewModel.isChecking.collectAsState()
    val isSyncing by viewModel.isSyncing.collectAsState()
    val syncMessage by viewModel.syncMessage.collectAsState()

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF020617))) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF10B981))
                .padding(16.dp)
        ) {
            Row(
                modifier = Modifier.align(Alignment.CenterStart),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "Volver",
                    modifier = Modifier.clickable(onClick = onBack).padding(end = 8.dp),
                    tint = Color.White
                )
                Text("Volver", color = Color.White, fontSize = 14.sp)
            }
            Text(
                "Estado del Sistema",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            StatusCard("Servidor", Color(0xFF0575E6)) {
                // The order of the branches matters. isChecking is tested first, so a new check
                // shows "Verificando..." even over an earlier result. A null serverOnline with no
                // check running falls through to "Sin verificar".
                val (text, color) = when {
                    isChecking -> "Verificando..." to Color.Gray
                    serverOnline == true -> "En línea" to Color(0xFF10B981)
                    serverOnline == false -> "Sin conexión" to Color(0xFFEF4444)
                    else -> "Sin verificar" to Color.Gray
                }
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets a long server message wrap instead of pushing the Verificar
                    // button out of the row.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(text, color = color, fontWeight = FontWeight.Bold)
                        // This text is the health response's status, the "HTTP <code>" fallback,
                        // or an exception message. When it is null, no line is drawn.
                        serverMessage?.let { Text(it, color = Color.Gray, fontSize = 12.sp) }
                    }
                    // The button is disabled during a check, so one tap cannot start a second
                    // check while the first is still running.
                    TextButton(onClick = { viewModel.checkServer() }, enabled = !isChecking) {
                        Text("Verificar")
                    }
                }
            }

            StatusCard("Última sincronización", Color(0xFF10B981)) {
                // The state is copied into a local val so the null check below can smart-cast it
                // to Long.
                val time = lastSync
                // A null or non-positive timestamp shows "Nunca". Any other value is treated as
                // epoch milliseconds and formatted in the device locale and time zone.
                Text(
                    if (time != null && time > 0L) SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date(time)) else "Nunca",
                    color = Color.Black,
                    fontWeight = FontWeight.Medium
                )
            }

            // The title's count follows the list size, so it reads (0) when the queue is empty.
            StatusCard("Cola pendiente (${pending.size})", Color(0xFFF97316)) {
                // forEach draws nothing for an empty list, so this text is the card's only content
                // in that case.
                if (pending.isEmpty()) {
                    Text("No hay transacciones pendientes.", color = Color.Gray)
                }
                // Each queued entry gets its own card inside the scrolling column, with no lazy
                // list, so the whole queue is composed at once.
                pending.forEach { tx ->
                    Card(
                        modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                        shape = RoundedCornerShape(6.dp),
                        colors = CardDefaults.cardColors(containerColor = Color(0xFFF1F5F9))
                    ) {
                        Column(modifier = Modifier.padding(10.dp)) {
                            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                                Text(tx.type, color = Color.Black, fontWeight = FontWeight.Bold)
                                // retry_count is shown exactly as stored. A null error_message
                                // adds no line below.
                                Text("Intentos: ${tx.retry_count}", color = Color.Gray, fontSize = 12.sp)
                            }
                            tx.error_message?.let { Text(it, color = Color(0xFFEF4444), fontSize = 12.sp) }
                        }
                    }
                }
            }

            // The button is disabled while syncing, and a spinner replaces its label.
            Button(
                onClick = { viewModel.syncNow() },
                enabled = !isSyncing,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
            ) {
                if (isSyncing) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Sincronizar ahora", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
            // syncNow clears this message at the start of each run, so the line disappears until
            // the new result arrives.
            syncMessage?.let { Text(it, color = Color(0xFFCBD5E1), fontSize = 14.sp) }
        }
    }
}

/**
 * Builds a full-width white card with a colored title band. The content runs inside a padded
 * Column, so callers can emit several children that stack vertically.
 */
@Composable
private fun StatusCard(title: String, headerColor: Color, content: @Composable () -> Unit) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(8.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(headerColor)
                    .padding(10.dp),
                contentAlignment = Alignment.Center
            ) {
                Text(title, color = Color.White, fontWeight = FontWeight.Bold)
            }
            Column(modifier = Modifier.padding(16.dp)) {
                content()
            }
        }
    }
}
