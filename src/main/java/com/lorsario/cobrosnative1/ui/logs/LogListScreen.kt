/*
 * Shows what the api_logs table holds by collecting the DAO's getAllLogs flow, one card per stored
 * call with method, status, time taken, URL, time and network type. The Limpiar button calls
 * clearLogs in a coroutine and touches no list itself, so the screen changes only when the flow
 * emits again. An empty list, including the one used before the first emission, shows a
 * placeholder text instead of the list.
 */
package com.lorsario.cobrosnative1.ui.logs

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.local.entity.ApiLogEntity
import kotlinx.coroutines.launch
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The calls NetworkLogger wrote to api_logs, newest first, with a button that clears them.
 */
@Composable
fun LogListScreen(onBack: () -> Unit) {
    val context = LocalContext.current
    // remember without keys: the DAO is looked up once while the screen stays in the composition.
    val dao = remember { AppDatabase.getDatabase(context).apiLogDao() }
    // The flow is remembered so recompositions keep one collection instead of starting a new query
    // each time. Until it emits, logs is the empty initial list.
    val logs by remember { dao.getAllLogs() }.collectAsState(initial = emptyList())
    val scope = rememberCoroutineScope()

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF020617))) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color(0xFF10B981))
                .padding(horizontal = 16.dp, vertical = 8.dp)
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
                Text("Registros de API", color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            }
            // clearLogs runs in the screen's scope, so it is cancelled if the screen leaves before
            // it completes.
            TextButton(
                onClick = { scope.launch { dao.clearLogs() } },
                modifier = Modifier.align(Alignment.CenterEnd)
            ) {
                Text("Limpiar", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }

        if (logs.isEmpty()) {
            Text("No hay registros.", modifier = Modifier.padding(16.dp), color = Color(0xFFCBD5E1))
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().padding(horizontal = 12.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // Keying by id keeps each card tied to its log when rows are added or removed; ids
                // must be unique within the list.
                items(logs, key = { it.id }) { log -> LogRow(log) }
            }
        }
    }
}

@Composable
private fun LogRow(log: ApiLogEntity) {
    // 2xx is green, other answers red; a call that never got an answer is amber.
    val statusColor = when {
        // For example, 204 is green, 404 or 500 red, and 0 or any negative status amber.
        log.status in 200..299 -> Color(0xFF10B981)
        log.status > 0 -> Color(0xFFEF4444)
        else -> Color(0xFFF59E0B)
    }
    Card(
        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
        shape = RoundedCornerShape(6.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Column(modifier = Modifier.padding(10.dp)) {
            Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween) {
                Text("${log.method} ${log.status}", color = statusColor, fontWeight = FontWeight.Bold)
                Text("${log.durationMs} ms", color = Color.Gray, fontSize = 12.sp)
            }
            // Long URLs are cut after two lines with an ellipsis.
            Text(log.url, color = Color.Black, fontSize = 12.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
            // timestamp is read as milliseconds since the epoch and shown to the second in the
            // device's time zone, followed by the network type.
            Text(
                "${SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(Date(log.timestamp))} · ${log.networkType}",
                color = Color.Gray,
                fontSize = 11.sp
            )
            // The error line appears only when the log has one, which can be alongside any status.
            log.error?.let { Text(it, color = Color(0xFFEF4444), fontSize = 12.sp) }
        }
    }
}
