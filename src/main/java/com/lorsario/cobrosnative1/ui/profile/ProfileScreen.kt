/*
 * Shows the profile screen and uploads a new profile photo. The photo button opens the system
 * content picker for images. The picker callback turns the picked Uri into a file with uriToFile,
 * and a coroutine tied to this composition passes that file to
 * ClientsRepository.uploadProfilePhoto. Three remembered states drive the UI: isUploading disables
 * the button and swaps its label for a spinner, message holds the outcome text, and isError
 * chooses its tint. Back, logs and logout are passed straight to the caller's callbacks. The
 * avatar always shows the generic person icon and never the uploaded photo.
 */
package com.lorsario.cobrosnative1.ui.profile

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Person
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.uriToFile
import kotlinx.coroutines.launch

/**
 * Profile: user name, profile photo upload, the API logs and logout.
 */
@Composable
fun ProfileScreen(
    userName: String?,
    clientsRepository: ClientsRepository,
    onBackClick: () -> Unit,
    onLogout: () -> Unit,
    onShowLogs: () -> Unit
) {
    // The picker callback captures this context because uriToFile needs it to read the picked
    // content.
    val context = LocalContext.current
    // This scope is cancelled when the screen leaves the composition, and an upload still running
    // is cancelled with it.
    val scope = rememberCoroutineScope()
    // These states use plain remember, so activity recreation resets them: the button is enabled
    // again and the message is dropped.
    var isUploading by remember { mutableStateOf(false) }
    var message by remember { mutableStateOf<String?>(null) }
    // This flag only matters while message is non-null, where it chooses the error tint or the
    // success tint.
    var isError by remember { mutableStateOf(false) }

    val photoLauncher = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        // A cancelled pick returns null and changes nothing.
        if (uri != null) {
            // A null file means the picked content could not be copied. That is shown as an error,
            // and no upload starts.
            val file = uriToFile(context, uri)
            if (file == null) {
                isError = true
                message = "Error al procesar la imagen"
            } else {
                // isUploading is set before the coroutine starts, so the button is disabled at
                // once and a second pick cannot begin a parallel upload. Clearing message hides
                // the previous outcome.
                isUploading = true
                message = null
                scope.launch {
                    // uploadProfilePhoto returns a Result, so failures come back as isFailure
                    // rather than as thrown exceptions.
                    val result = clientsRepository.uploadProfilePhoto(file)
                    isUploading = false
                    // If the exception message is "timeout", the text reads "Error al subir la
                    // foto: timeout". If the message is null, the text ends after the colon and
                    // space.
                    isError = result.isFailure
                    message = if (result.isSuccess) {
                        "Foto de perfil actualizada"
                    } else {
                        "Error al subir la foto: ${result.exceptionOrNull()?.message ?: ""}"
                    }
                }
            }
        }
    }

    Column(modifier = Modifier.fillMaxSize().background(Color(0xFF020617))) {
        // The back row is aligned to the start and the title to the center of the same Box, so the
        // title stays centered whatever width the back row takes.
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
                // Only the icon is clickable; the "Volver" text beside it is not.
                Icon(
                    imageVector = Icons.Filled.ArrowBack,
                    contentDescription = "Volver",
                    modifier = Modifier.clickable(onClick = onBackClick).padding(end = 8.dp),
                    tint = Color.White
                )
                Text("Volver", color = Color.White, fontSize = 14.sp)
            }
            Text(
                "Perfil",
                modifier = Modifier.align(Alignment.Center),
                color = Color.White,
                fontSize = 18.sp,
                fontWeight = FontWeight.Bold
            )
        }

        // verticalScroll comes before padding, so the 24 dp padding is part of the content and
        // scrolls with it.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.spacedBy(12.dp)
        ) {
            Box(
                modifier = Modifier.size(96.dp).clip(CircleShape).background(Color(0xFF1E293B)),
                contentAlignment = Alignment.Center
            ) {
                Icon(Icons.Filled.Person, contentDescription = "Foto de perfil", tint = Color.White, modifier = Modifier.size(64.dp))
            }
            // A null userName shows an empty line instead of placeholder text.
            Text(userName ?: "", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)

            Button(
                onClick = { photoLauncher.launch("image/*") },
                enabled = !isUploading,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF0575E6))
            ) {
                if (isUploading) {
                    CircularProgressIndicator(modifier = Modifier.size(20.dp), color = Color.White, strokeWidth = 2.dp)
                } else {
                    Text("Cambiar foto de perfil", color = Color.White, fontWeight = FontWeight.Bold)
                }
            }
            // The message is hidden while it is null, which is the case at start and during every
            // upload.
            message?.let {
                Text(it, color = if (isError) Color(0xFFEF4444) else Color(0xFF10B981), fontSize = 14.sp)
            }

            Button(
                onClick = onShowLogs,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFF374151))
            ) {
                Text("Ver registros de API", color = Color.White, fontWeight = FontWeight.Bold)
            }

            // This spacer adds to the column's 12 dp spacing, which sets logout further apart from
            // the other buttons.
            Spacer(Modifier.height(12.dp))
            Button(
                onClick = onLogout,
                modifier = Modifier.fillMaxWidth().height(50.dp),
                colors = ButtonDefaults.buttonColors(containerColor = Color(0xFFEF4444))
            ) {
                Text("Cerrar sesión", color = Color.White, fontWeight = FontWeight.Bold)
            }
        }
    }
}
