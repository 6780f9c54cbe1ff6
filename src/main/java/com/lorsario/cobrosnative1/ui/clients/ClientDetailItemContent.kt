/*
 * Renders the actions block of a client's detail screen: a small "ACCIONES" label, then a white
 * bordered card holding five action rows separated by dividers. The class is itself a composable
 * function of LazyItemScope, so an instance can be passed to a lazy list as item content, though
 * the scope argument goes unused. Each row sends a tap to one of three places: a constructor
 * callback, the shared showNotifyDialog flag, or, for WhatsApp, an external view intent built from
 * the client's phone.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.lorsario.cobrosnative1.data.remote.ClienteDto

class ClientDetailItemContent(
    private val cliente: ClienteDto,
    private val context: Context,
    private val onShowMap: () -> Unit,
    private val onEdit: () -> Unit,
    private val onViewAccounts: (ClienteDto) -> Unit,
    private val showNotifyDialog: MutableState<Boolean>
) : @Composable (LazyItemScope) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope) {
        Text("ACCIONES", color = Color(0xFF6B7280), fontSize = 11.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        Card(modifier = Modifier.fillMaxWidth(), shape = RoundedCornerShape(20.dp), colors = CardDefaults.cardColors(containerColor = Color.White), elevation = CardDefaults.cardElevation(defaultElevation = 6.dp), border = BorderStroke(1.dp, Color(0xFFE5E7EB))) {
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // The row's subtitle shows the raw phone, or an empty string when telefono is
                // null, while the link below uses a cleaned copy.
                ActionRow("Enviar reporte WhatsApp", cliente.telefono ?: "", {
                    // Keep only digits and '+' for the wa.me link
                    val phone = cliente.telefono?.trim()?.filter { it.isDigit() || it == '+' } ?: ""
                    // For example, " +57 300-123 4567" filters to "+573001234567". A null phone,
                    // or one with no digits or '+', yields an empty string, and the tap then does
                    // nothing.
                    if (phone.isNotEmpty()) {
                        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://wa.me/${phone}")))
                    }
                })
                HorizontalDivider(color = Color(0xFFE5E7EB))
                ActionRow("Ver en mapa", "Abrir ubicación registrada", onShowMap)
                HorizontalDivider(color = Color(0xFFE5E7EB))
                ActionRow("Modificar cliente", "Editar datos básicos", onEdit)
                HorizontalDivider(color = Color(0xFFE5E7EB))
                // Unlike the map and edit callbacks, this one receives the client, so the caller
                // need not capture it separately.
                ActionRow("Ver cuentas", "Préstamos y cuotas", { onViewAccounts(cliente) })
                HorizontalDivider(color = Color(0xFFE5E7EB))
                // The caller owns this state, so setting it recomposes whatever reads it. Nothing
                // here sets it back to false.
                ActionRow("Notificar NO pago", "Registrar novedad de visita", { showNotifyDialog.value = true })
            }
        }
    }
}
