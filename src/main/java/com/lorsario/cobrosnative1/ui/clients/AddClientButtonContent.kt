/*
 * Renders what goes inside a save button's row, choosing between two contents from a read-only
 * loading flag the caller owns.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

// Save button label: a spinner while saving, otherwise the caption.
@Composable
internal fun RowScope.AddClientButtonContent(
    loading: State<Boolean>
) {
        // Reading loading.value here makes this content recompose when the flag changes, and the
        // 24 dp white indicator replaces the caption rather than sitting beside it.
        if (loading.value) CircularProgressIndicator(modifier = Modifier.size(24.dp), color = Color.White) else Text("GUARDAR CLIENTE", fontWeight = FontWeight.Bold)
}
