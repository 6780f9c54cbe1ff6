/*
 * Lists clients that have both coordinates, either just the selected one or the whole list, as
 * cards with name, address, position and distance from the device. Each card has a button that
 * opens an external map app at the client's point. The device position is fetched once when the
 * screen enters composition. Until it arrives, or if it never does, the cards show a placeholder
 * instead of a distance. Distances come from calculateDistance and are shown through
 * formatDistance.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import java.util.Locale

/**
 * The selected client, or every client with coordinates, with its position and distance from
 * here; each opens the device's map app through a geo: intent.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ClientMapScreen(
    selectedClient: ClienteDto?,
    clients: List<ClienteDto>,
    onBackClick: () -> Unit
) {
    val context = LocalContext.current
    // Device position as latitude to longitude; null until a fix arrives, and it stays null if
    // getCurrentLocation reports nulls.
    var here by remember { mutableStateOf<Pair<Double, Double>?>(null) }
    // Keyed on Unit, so the lookup runs once each time the screen enters composition. A failed
    // lookup is not retried while the screen stays open. Writing the state recomposes the cards
    // with distances.
    LaunchedEffect(Unit) {
        getCurrentLocation(context) { lat, lng -> if (lat != null && lng != null) here = lat to lng }
    }
    // A selected client takes precedence over the list even without coordinates. In that case
    // shown becomes empty and the "no location" message appears, rather than a fallback to all
    // clients.
    val shown = (selectedClient?.let { listOf(it) } ?: clients).filter { it.lat != null && it.lng != null }

    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(if (selectedClient != null) "Ubicación del Cliente" else "Mapa de Clientes", color = Color.White) },
                navigationIcon = {
                    IconButton(onClick = onBackClick) {
                        Icon(Icons.Default.ArrowBack, "Atrás", tint = Color.White)
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(containerColor = Color(0xFF10B981))
            )
        }
    ) { padding ->
        if (shown.isEmpty()) {
            // Here the Scaffold padding is applied as a modifier, keeping the centered message
            // clear of the app bar.
            Box(Modifier.fillMaxSize().background(Color(0xFFF3F4F6)).padding(padding), contentAlignment = Alignment.Center) {
                Text(
                    if (selectedClient != null) "El cliente no tiene ubicación registrada" else "No hay clientes con ubicación registrada",
                    color = Color(0xFF6B7280)
                )
            }
        } else {
            LazyColumn(
                modifier = Modifier.fillMaxSize().background(Color(0xFFF3F4F6)).padding(padding),
                contentPadding = PaddingValues(16.dp),
                verticalArrangement = Arrangement.spacedBy(8.dp)
            ) {
                items(shown) { client ->
                    val lat = client.lat!!
                    // These non-null assertions rely on shown having been filtered on these same
                    // two fields.
                    val lng = client.lng!!
                    // Meters from the device to the client, recomputed on each recomposition; null
                    // while the device position is unknown.
                    val distance = here?.let { (hLat, hLng) -> calculateDistance(hLat, hLng, lat, lng) }
                    Card(
                        modifier = Modifier.fillMaxWidth(),
                        shape = RoundedCornerShape(16.dp),
                        colors = CardDefaults.cardColors(containerColor = Color.White)
                    ) {
                        Row(modifier = Modifier.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                            Column(modifier = Modifier.weight(1f)) {
                                // With both name parts null the text is empty; with one missing,
                                // trim drops the stray space.
                                Text("${client.nombre ?: ""} ${client.apellido ?: ""}".trim(), color = Color(0xFF111827), fontWeight = FontWeight.SemiBold)
                                client.direccion?.takeIf { it.isNotBlank() }?.let { Text(it, color = Color(0xFF6B7280), fontSize = 12.sp) }
                                // Locale.US keeps a decimal point on every device, for example
                                // 10.5 prints as "10.500000" even where the locale uses commas.
                                Text(String.format(Locale.US, "%.6f, %.6f", lat, lng), color = Color(0xFF6B7280), fontSize = 12.sp)
                                // Falls back to a placeholder line when no device position is
                                // known.
                                Text(
                                    distance?.let { formatDistance(it) } ?: "Distancia: sin ubicación actual",
                                    color = Color(0xFF10B981),
                                    fontSize = 12.sp
                                )
                            }
                            // The geo URI centers on the point and queries the same point with a
                            // label in parentheses. The label is URI-encoded so spaces and accents
                            // do not break the query, for example "Ana Pérez" becomes
                            // "Ana%20P%C3%A9rez". The coordinates use Double.toString, which
                            // always writes a point.
                            Button(
                                onClick = {
                                    val label = Uri.encode("${client.nombre ?: ""} ${client.apellido ?: ""}".trim())
                                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse("geo:$lat,$lng?q=$lat,$lng($label)"))
                                    try {
                                        // Any installed app that handles geo: URIs may open it;
                                        // with none, startActivity throws
                                        // ActivityNotFoundException, handled below with a toast.
                                        context.startActivity(intent)
                                    } catch (e: ActivityNotFoundException) {
                                        Toast.makeText(context, "No hay una aplicación de mapas instalada", Toast.LENGTH_SHORT).show()
                                    }
                                },
                                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF10B981))
                            ) {
                                Text("Abrir mapa")
                            }
                        }
                    }
                }
            }
        }
    }
}

/**
 * Under 1000 m the meters are truncated, not rounded, so 999.9 gives "A 999 m". From 1000 m upward
 * one decimal of kilometers is shown, so 1000 gives "A 1.0 km" and 1500 gives "A 1.5 km".
 */
private fun formatDistance(meters: Double): String =
    if (meters < 1000) "A ${meters.toInt()} m" else String.format(Locale.US, "A %.1f km", meters / 1000)
