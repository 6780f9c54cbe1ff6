package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import com.lorsario.cobrosnative1.data.remote.ClienteDto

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
    // Padding follows fillMaxSize, so the grey surface is inset by the scaffold padding and never
    // draws under the bars.
    Surface(
        modifier = Modifier.fillMaxSize().padding(paddingValues),
        color = Color(0xFFF3F4F6)
    ) {
        // State holders are passed unread, so only the body recomposes when they change;
        // searchQuery and hasLoadedOnce are mutable, so the body can write them.
        ClientsScreenBody(filterDelinquent, displayClients, onClientClick, searchQuery, error, loading, hasLoadedOnce)
    }
}
