/*
 * Draws the clients list screen body from state owned by the caller. It writes the search text
 * into searchQuery and sets hasLoadedOnce once any client is shown, but does no filtering itself;
 * here the search text only shapes the empty message. hasLoadedOnce picks between a full-screen
 * spinner for the first load and a thin bar for later loads. Below the search field, one of
 * spinner, empty message or list fills the rest. Each row shows payment status and overdue count
 * and reports taps through ClientClickAction.
 */
package com.lorsario.cobrosnative1.ui.clients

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
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.ClienteDto

// Search field, loading and error states, and the client list.
@Composable
internal fun ClientsScreenBody(
    filterDelinquent: Boolean,
    displayClients: List<ClienteDto>,
    onClientClick: (ClienteDto) -> Unit,
    searchQuery: MutableState<String>,
    error: State<String?>,
    loading: State<Boolean>,
    hasLoadedOnce: MutableState<Boolean>
) {
    // Once clients were shown, a later sync only draws a thin bar above the list.
    LaunchedEffect(displayClients.isNotEmpty()) {
        // The effect is keyed on the boolean, so it reruns only when the list switches between
        // empty and non-empty. The flag is never reset here: a later search with no hits keeps it
        // true, and the next load then shows the bar, not the spinner.
        if (displayClients.isNotEmpty()) hasLoadedOnce.value = true
    }
    Column(modifier = Modifier.fillMaxSize().padding(horizontal = 16.dp)) {
        Spacer(Modifier.height(12.dp))
        // The white background with 4.dp corners sits behind the outlined field so it stands out
        // on a colored parent.
        OutlinedTextField(
            value = searchQuery.value,
            onValueChange = { searchQuery.value = it },
            modifier = Modifier.fillMaxWidth().background(Color.White, RoundedCornerShape(4.dp)),
            placeholder = { Text("Buscar por nombre, cédula o negocio") },
            leadingIcon = { Icon(Icons.Default.Search, contentDescription = null) },
            singleLine = true
        )
        Spacer(Modifier.height(8.dp))
        // Both conditions must hold: a reload after the first display keeps the list visible and
        // adds the bar above it.
        if (loading.value && hasLoadedOnce.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = Color(0xFF10B981))
        }
        // The error is drawn in addition to whichever state follows, so an error and an older list
        // can be visible together.
        error.value?.let { Text(it, color = Color.Red, fontSize = 13.sp, modifier = Modifier.padding(vertical = 4.dp)) }
        when {
            // The first-load spinner is checked before emptiness, so an empty list during the
            // first load shows the spinner, not "No hay clientes".
            loading.value && !hasLoadedOnce.value -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = Color(0xFF10B981))
            }
            displayClients.isEmpty() -> Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Text(
                    when {
                        // The search message wins over the delinquent one; a query of " ana "
                        // shows Sin resultados para "ana" even in delinquent mode.
                        searchQuery.value.isNotBlank() -> "Sin resultados para \"${searchQuery.value.trim()}\""
                        filterDelinquent -> "No hay clientes en mora"
                        else -> "No hay clientes"
                    },
                    color = Color(0xFF6B7280)
                )
            }
            else -> LazyColumn(
                modifier = Modifier.fillMaxSize(),
                contentPadding = PaddingValues(bottom = 88.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                // The 88.dp bottom padding leaves free space below the last row when the list is
                // scrolled to the end.
                items(displayClients) { client ->
                    ClientRow(client, filterDelinquent, ClientClickAction(onClientClick, client))
                }
            }
        }
    }
}

@Composable
private fun ClientRow(client: ClienteDto, filterDelinquent: Boolean, onClick: () -> Unit) {
    // With both name parts null the name is empty, and take(1) of an empty string gives an empty
    // avatar letter.
    val fullName = "${client.nombre ?: ""} ${client.apellido ?: ""}".trim()
    // A missing overdue count is treated as 0.
    val atraso = client.atraso_count ?: 0
    Card(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick),
        shape = RoundedCornerShape(16.dp),
        colors = CardDefaults.cardColors(containerColor = Color.White)
    ) {
        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
            Box(
                modifier = Modifier.size(40.dp).background(Color(0xFFD1FAE5), CircleShape),
                contentAlignment = Alignment.Center
            ) {
                // Only the first character is shown, upper-cased, so "ana" gives "A".
                Text(fullName.take(1).uppercase(), color = Color(0xFF10B981), fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.width(12.dp))
            Column(modifier = Modifier.weight(1f)) {
                Text(fullName, color = Color(0xFF111827), fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                client.negocio?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color(0xFF6B7280), fontSize = 12.sp, maxLines = 1) }
                client.cedula?.takeIf { it.isNotBlank() }?.let { Text("C.I. $it", color = Color(0xFF6B7280), fontSize = 12.sp) }
            }
            Column(horizontalAlignment = Alignment.End) {
                // ha_pagado_hoy is checked first, so a client who paid today and also has an
                // active loan shows only "Pagó hoy"; with neither flag no status line appears.
                when {
                    client.ha_pagado_hoy -> Text("Pagó hoy", color = Color(0xFF10B981), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                    client.has_active_loan -> Text("Pendiente", color = Color(0xFFF59E0B), fontSize = 12.sp, fontWeight = FontWeight.Medium)
                }
                // In delinquent mode the count is shown even when it is 0; otherwise only a
                // positive count is shown.
                if (filterDelinquent || atraso > 0) {
                    Text("Atraso: $atraso", color = Color.Red, fontSize = 12.sp)
                }
            }
        }
    }
}
