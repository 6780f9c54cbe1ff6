/*
 * Shows a confirm button that needs location permission before it confirms. On click it hides the
 * dialog, then either runs performConfirm right away or stores it in the shared pendingAction
 * state and asks for location permission through the caller's launcher.
 */
package com.lorsario.cobrosnative1.ui.clients

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.core.content.ContextCompat

internal class LoanDetailPermissionButton(
    private val context: Context,
    private val performConfirm: () -> Unit,
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val showConfirmDialog: MutableState<Boolean>,
    private val pendingAction: MutableState<() -> Unit>
) {
    @Composable
    fun Content() {
        TextButton(
            onClick = remember(context, performConfirm, permissionLauncher) { { onPermissionClick(context, performConfirm, permissionLauncher, showConfirmDialog, pendingAction) } }
        ) {
            ConfirmDialogButtonLabel()
        }
    }

    private fun onPermissionClick(
        context: Context,
        performConfirm: () -> Unit,
        launcher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
        showConfirmDialog: MutableState<Boolean>,
        pendingAction: MutableState<() -> Unit>
    ) {
        // Hides the dialog before branching, so it closes whether or not permission is already
        // granted.
        setLoanDetailShowConfirm(showConfirmDialog, false)
        val hasFine = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        val hasCoarse = ContextCompat.checkSelfPermission(
            context,
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED
        // Either fine or coarse location is enough to proceed.
        if (hasFine || hasCoarse) {
            performConfirm()
        } else {
            // Keep the action so it can run once location permission is granted
            setLoanDetailPendingAction(pendingAction, performConfirm)
            // Asks for both permissions in one request. The grant map goes to the callback the
            // launcher was registered with.
            launcher.launch(
                arrayOf(
                    Manifest.permission.ACCESS_FINE_LOCATION,
                    Manifest.permission.ACCESS_COARSE_LOCATION
                )
            )
        }
    }
}
