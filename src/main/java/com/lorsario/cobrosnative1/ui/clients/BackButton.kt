/*
 * Draws a back-arrow icon button that calls the caller's onBack lambda on click and labels the
 * icon "Atrás" for accessibility.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable

@Composable
fun BackButton(onBack: () -> Unit) {
    IconButton(onClick = onBack) { Icon(Icons.Default.ArrowBack, contentDescription = "Atrás") }
}
