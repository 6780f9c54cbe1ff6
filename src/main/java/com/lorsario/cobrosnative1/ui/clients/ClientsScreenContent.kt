/*
 * Builds the clients list screen. It collects the view model's client, loading and error flows,
 * filters the clients in memory by screen mode and search text, and shows the result in a Scaffold
 * with back, sync and add-client buttons. The search text and a loaded-once flag are remembered
 * here. They are passed down as MutableState through ClientsScreenContent to ClientsScreenBody,
 * together with the loading and error State objects. The filtering runs again on every
 * recomposition.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.Sync
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.lorsario.cobrosnative1.data.remote.ClienteDto

/**
 * Clients of the current cobro. The delinquent view keeps clients with an active loan in delay,
 * the pending view those not paid today; the search matches name, cédula or business.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientsScreen(
    viewModel: ClientsViewModel,
    onNavigateToDetail: (ClienteDto) -> Unit,
    onNavigateToAddClient: () -> Unit,
    onBackClick: () -> Unit,
    isDelinquentScreen: Boolean = false,
    isPendingScreen: Boolean = false
) {
    // Only the client list is unwrapped with by. Loading and error stay State objects so they can
    // be handed to child composables as they are.
    val clients by viewModel.clients.collectAsState()
    val loading = viewModel.isLoading.collectAsState()
    val error = viewModel.error.collectAsState()
    // The remember call keeps these values across recompositions of this screen. They start again
    // as an empty query and false whenever the composable enters the composition anew.
    val searchQuery = remember { mutableStateOf("") }
    val hasLoadedOnce = remember { mutableStateOf(false) }

    // Trimming lets a query of only spaces count as empty, and an empty query matches every
    // client.
    val query = searchQuery.value.trim()
    // The filters apply in order. The delinquent view treats a null atraso_count as 0, so a client
    // with an active loan and a null count is dropped. The name is matched as "nombre apellido",
    // with null parts made empty, so "ana pérez" matches a client named Ana with surname Pérez. A
    // null cédula or negocio never matches.
    val displayClients = clients
        .filter { !isDelinquentScreen || (it.has_active_loan && (it.atraso_count ?: 0) > 0) }
        .filter { !isPendingScreen || !it.ha_pagado_hoy }
        .filter { c ->
            query.isEmpty() ||
                "${c.nombre ?: ""} ${c.apellido ?: ""}".contains(query, ignoreCase = true) ||
                (c.cedula?.contains(query, ignoreCase = true) == true) ||
                (c.negocio?.contains(query, ignoreCase = true) == true)
        }

    // When both screen flags are true, both filters apply, but the title shows the delinquent
    // label.
    val title = when {
        isDelinquentScreen -> "Clientes en Mora"
        isPendingScreen -> "Pendientes de Hoy"
        else -> "Clientes"
    }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("$title (${displayClients.size})", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, "Atrás", tint = Color.White)
                    }
                },
                actions = {
                    IconButton(onClick = { viewModel.sync() }, enabled = !loading.value) {
                        // The enclosing button is disabled while loading is true, so it cannot
                        // start a second sync until the current load ends.
                        Icon(Icons.Default.Sync, "Sincronizar", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF10B981))
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onNavigateToAddClient, containerColor = Color(0xFF10B981), contentColor = Color.White) {
                Icon(Icons.Default.PersonAdd, "Agregar cliente")
            }
        }
    ) { paddingValues ->
        ClientsScreenContent(isDelinquentScreen, displayClients, onNavigateToDetail, searchQuery, error, loading, hasLoadedOnce, paddingValues)
    }
}

// Scaffold content: fills the area inside the scaffold padding with a light background surface
@Composable
private fun ClientsScreenContent(
    filterDelinquent: Boolean,
    displayClients: List<ClienteDto>,
    onClientClick: (ClienteDto) -> Unit,
    searchQuery: MutableState<String>,
    error: State<String?>,
    loading: State<Boolean>,
    hasLoadedOnce: MutableState<Boolean>,
    paddingValues: PaddingValues
) {
    // The delinquent flag goes on to the body under the name filterDelinquent, even though the
    // list has already been filtered.
    Surface(
        modifier = Modifier.fillMaxSize().padding(paddingValues),
        color = Color(0xFFF3F4F6)
    ) {
        ClientsScreenBody(filterDelinquent, displayClients, onClientClick, searchQuery, error, loading, hasLoadedOnce)
    }
}
