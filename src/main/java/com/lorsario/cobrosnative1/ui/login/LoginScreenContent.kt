/*
 * Draws a phone-style keypad screen for entering a PIN, reading everything it shows from the two
 * State objects passed in, so it redraws when the view model changes them. Digit taps, delete and
 * the central green button all call back into the view model, except that non-PIN entries are
 * dialed through makeCall. The class keeps no mutable state of its own. CALL_PHONE is checked on
 * every tap of the central button and, when missing, is requested through the supplied launcher.
 */
package com.lorsario.cobrosnative1.ui.login

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.widget.Toast
import androidx.activity.compose.ManagedActivityResultLauncher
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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import com.lorsario.cobrosnative1.ui.clients.getCurrentLocation

/**
 * The launcher takes a permission name and yields whether it was granted; only CALL_PHONE is
 * launched here.
 */
class LoginScreenContent(
    private val pinState: State<String>,
    private val loginState: State<LoginState>,
    private val viewModel: LoginViewModel,
    private val context: Context,
    private val launcher: ManagedActivityResultLauncher<String, Boolean>
) {
    /**
     * Lays out, top to bottom, the entered text, a status line, the 4x3 key grid and the bottom
     * action row.
     */
    @Composable
    fun Content() {
        Column(modifier = Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
            // Weights 0.5 and 0.2 split the leftover height 5:2 between this gap and the one below
            // the status line.
            Spacer(modifier = Modifier.weight(0.5f))
            // maxLines = 1 keeps a long entry on a single line instead of pushing the keypad down.
            Text(text = pinState.value, modifier = Modifier.padding(horizontal = 32.dp), color = Color.Black, fontWeight = FontWeight.Medium, maxLines = 1, style = MaterialTheme.typography.displayLarge.copy(fontSize = 48.sp))
            // Error shows its own message, Loading a fixed text, and every other state an empty
            // string, which the next line skips.
            val stateMessage = (when (val currentState = loginState.value) { is LoginState.Error -> currentState.message; LoginState.Loading -> "Conectando..."; else -> "" })
            if (stateMessage.isNotEmpty()) { Text(text = stateMessage, modifier = Modifier.padding(top = 8.dp), color = if (loginState.value is LoginState.Error) Color.Red else Color.Gray, style = MaterialTheme.typography.bodySmall) }
            Spacer(modifier = Modifier.weight(0.2f))
            // Order matters: key index row*3+col, so row 3, col 0 is index 9, "*".
            val keys = listOf("1", "2", "3", "4", "5", "6", "7", "8", "9", "*", "0", "#")
            // The "9" key additionally sends a panic alert with the current location
            Column(modifier = Modifier.fillMaxWidth().padding(horizontal = 32.dp, vertical = 8.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                // Row 2, col 2 gives index 8, "9", the only key given a long-click action; the
                // others get null. Location is fetched first, then the alert is sent, and the
                // toast shows the result reported by sendPanicAlert. A 24dp spacer follows every
                // row, including the last.
                repeat(4) { row -> Row(modifier = Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) { repeat(3) { col -> val key = keys[row * 3 + col]; DialerKey(key, { viewModel.onDigit(key) }, onLongClick = if (key == "9") { { getCurrentLocation(context) { lat, lng -> viewModel.sendPanicAlert(lat, lng) { ok -> Toast.makeText(context, if (ok) "Alerta de pánico enviada" else "No se pudo enviar la alerta de pánico", Toast.LENGTH_LONG).show() } } } } else null) } }; Spacer(modifier = Modifier.height(24.dp)) } }
            Spacer(modifier = Modifier.height(24.dp))
            Row(modifier = Modifier.fillMaxWidth().padding(bottom = 32.dp), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.CenterVertically) {
                // Matches the 72dp delete box so the green button stays centered.
                Spacer(modifier = Modifier.size(72.dp))
                // A PIN of 4 to 8 characters logs in; any other entry is dialed as a phone number
                Button(onClick = { val pin = pinState.value; if (pin.length in 4..8) { viewModel.onLoginClicked() } else { if (ContextCompat.checkSelfPermission(context, Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED) makeCall(context, pin) else launcher.launch(Manifest.permission.CALL_PHONE) } }, modifier = Modifier.size(80.dp).clip(CircleShape), colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF4CAF50)), contentPadding = PaddingValues(0.dp)) { LoginButtonContent(loginState) }
                Box(modifier = Modifier.size(72.dp).clip(CircleShape).clickable { viewModel.onDelete() }, contentAlignment = Alignment.Center) { Icon(Icons.Filled.ArrowBack, "Backspace", modifier = Modifier.size(32.dp), tint = Color.Gray) }
            }
        }
    }
}
