/*
 * Draws three bottom navigation items, for recent calls, keypad and contacts, into a row supplied
 * by the caller. The keypad item is always marked selected and tinted WhatsAppGreen. The other two
 * use InactiveIcon and ignore clicks. Clicking the keypad writes false into the showKeypad state,
 * which the caller owns and can observe.
 */
package com.lorsario.cobrosnative1.ui.dialer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.unit.sp

/* Items of the dialer's bottom navigation bar; only the keypad item reacts to clicks */
internal class NavigationBarContent(private val showKeypad: MutableState<Boolean>) {
    /**
     * Takes the RowScope as a parameter because NavigationBarItem is an extension on RowScope and
     * must be called within a row.
     */
    @Composable
    operator fun invoke(rowScope: RowScope) {
        rowScope.NavigationBarItem(
            selected = false,
            onClick = { },
            icon = {
                Icon(Icons.Default.AccessTime, contentDescription = "Reciente", tint = InactiveIcon)
            },
            label = {
                Text("Reciente", color = InactiveIcon, fontSize = 10.sp)
            }
        )
        // Clicking sets showKeypad to false rather than toggling it, so repeated clicks leave it
        // false.
        rowScope.NavigationBarItem(
            selected = true,
            onClick = { showKeypad.value = false },
            icon = {
                Icon(Icons.Default.Dialpad, contentDescription = "Teclado", tint = WhatsAppGreen)
            },
            label = {
                Text("Teclado", color = WhatsAppGreen, fontSize = 10.sp)
            }
        )
        rowScope.NavigationBarItem(
            selected = false,
            onClick = { },
            icon = {
                Icon(Icons.Default.Contacts, contentDescription = "Contactos", tint = InactiveIcon)
            },
            label = {
                Text("Contactos", color = InactiveIcon, fontSize = 10.sp)
            }
        )
    }
}
