/*
 * Wires the dialer-style login to LoginViewModel. Each piece of view-model state is a StateFlow
 * collected here, and user input goes back to the view model through method calls. The keypad tab
 * is drawn by a LoginScreenContent object built once per view model, context and launcher. It is
 * given the pin and state holders themselves, so it reads their current values when it draws.
 * LoginState drives what sits on top of the scaffold: Success ends the screen through an effect,
 * RequirePassword and SelectCobro each open a dialog, and every other state adds nothing.
 */
package com.lorsario.cobrosnative1.ui.login

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AccessTime
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Contacts
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat

/**
 * The login, drawn as a phone dialer: the keypad (LoginScreenContent), recent calls and contacts
 * tabs, the password step and the choice of cobro. A PIN given from outside (AUTO_LOGIN_PIN) is
 * submitted at once.
 */
@Composable
fun LoginScreen(
    viewModel: LoginViewModel,
    initialPin: String?,
    onPinSubmit: () -> Unit,
    onLoginSuccess: () -> Unit
) {
    val context = LocalContext.current
    // Kept as State objects rather than delegated values, since LoginScreenContent and
    // LoginButtonContent take the holders and read .value themselves.
    val pinState = viewModel.pin.collectAsState()
    val loginState = viewModel.state.collectAsState()
    val tab by viewModel.currentTab.collectAsState()
    // This launcher is passed into LoginScreenContent. On a grant it dials the pin the view model
    // holds at that moment, which may differ from the pin when the request began.
    val launcher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) makeCall(context, viewModel.pin.value)
    }
    // The recents and contacts tabs ask for their provider's permission the first time they open.
    val callLogLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.fetchRecentCalls(context)
    }
    val contactsLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) viewModel.fetchContacts(context)
    }
    // pinState and loginState are not keys: they stay the same holder objects across
    // recompositions while their values change, so the remembered content still sees new values.
    val content = remember(viewModel, context, launcher) { LoginScreenContent(pinState, loginState, viewModel, context, launcher) }

    // Keyed on initialPin, so it runs on the first composition and again only when a different pin
    // comes in. login() takes no argument, so the pin is stored in the view model before it is
    // called.
    LaunchedEffect(initialPin) {
        if (!initialPin.isNullOrEmpty()) {
            viewModel.setPinDirectly(initialPin)
            onPinSubmit()
            viewModel.login()
        }
    }
    // Restarts whenever the state value changes; only Success acts, and onLoginSuccess runs after
    // the reset.
    LaunchedEffect(loginState.value) {
        if (loginState.value is LoginState.Success) {
            // Cleared here so that after a logout the dialer starts empty.
            viewModel.resetState()
            onLoginSuccess()
        }
    }

    Scaffold(
        containerColor = Color.White,
        bottomBar = {
            NavigationBar(containerColor = Color.White) {
                // The order of DialerTab.entries is the tab order, and the when below must name a
                // label and icon for each entry.
                DialerTab.entries.forEach { item ->
                    val (label, icon) = when (item) {
                        DialerTab.KEYPAD -> "Teclado" to Icons.Default.Dialpad
                        DialerTab.RECENTS -> "Recientes" to Icons.Default.AccessTime
                        DialerTab.CONTACTS -> "Contactos" to Icons.Default.Contacts
                    }
                    NavigationBarItem(
                        selected = tab == item,
                        onClick = { viewModel.setTab(item) },
                        icon = { Icon(icon, contentDescription = label) },
                        label = { Text(label, fontSize = 10.sp) }
                    )
                }
            }
        }
    ) { padding ->
        Box(modifier = Modifier.fillMaxSize().padding(padding).background(Color.White)) {
            // A tab's LaunchedEffect(Unit) enters the composition whenever that tab is selected,
            // so every visit to recents or contacts fetches again.
            when (tab) {
                DialerTab.KEYPAD -> content.Content()
                DialerTab.RECENTS -> {
                    LaunchedEffect(Unit) {
                        // With the permission already held, the list is fetched at once. Otherwise
                        // the launcher asks, fetches on a grant and leaves the list untouched on a
                        // denial.
                        if (isGranted(context, Manifest.permission.READ_CALL_LOG)) viewModel.fetchRecentCalls(context)
                        else callLogLauncher.launch(Manifest.permission.READ_CALL_LOG)
                    }
                    val calls by viewModel.recentCalls.collectAsState()
                    // The row builder is rebuilt only when the calls list changes; a tap dials
                    // that call's number.
                    val row = remember(calls) { RecentCallItemContent(calls) { call -> makeCall(context, call.number) } }
                    // Rows are addressed by index with no keys, so a changed list is matched to
                    // rows by position.
                    LazyColumn(modifier = Modifier.fillMaxSize()) { items(calls.size) { index -> row(this, index) } }
                }
                DialerTab.CONTACTS -> {
                    LaunchedEffect(Unit) {
                        if (isGranted(context, Manifest.permission.READ_CONTACTS)) viewModel.fetchContacts(context)
                        else contactsLauncher.launch(Manifest.permission.READ_CONTACTS)
                    }
                    val contacts by viewModel.contacts.collectAsState()
                    LazyColumn(modifier = Modifier.fillMaxSize()) {
                        items(contacts.size) { index ->
                            val contact = contacts[index]
                            // clickable is disabled for contacts without a number, so the !! only
                            // runs when a number exists.
                            Column(modifier = Modifier.fillMaxWidth().clickable(enabled = contact.number != null) { makeCall(context, contact.number!!) }.padding(16.dp)) {
                                Text(contact.name, fontWeight = FontWeight.Bold)
                                contact.number?.let { Text(it, color = Color.Gray) }
                            }
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }

    // Only one LoginState is active at a time, so at most one of these dialogs shows, over
    // whichever tab is open.
    when (val state = loginState.value) {
        is LoginState.RequirePassword -> {
            // Collected only while this state is active, so the password flow is read only during
            // the password step.
            val password by viewModel.password.collectAsState()
            // Dismissing and Cancel both call resetState. Ingresar calls the same login() as the
            // PIN step and is enabled only once some password is typed.
            AlertDialog(
                onDismissRequest = { viewModel.resetState() },
                title = { Text("Hola, ${state.userName}") },
                text = {
                    OutlinedTextField(
                        value = password,
                        onValueChange = viewModel::onPasswordChanged,
                        label = { Text("Contraseña") },
                        singleLine = true,
                        visualTransformation = PasswordVisualTransformation(),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password)
                    )
                },
                confirmButton = { TextButton(onClick = { viewModel.login() }, enabled = password.isNotEmpty()) { Text("Ingresar") } },
                dismissButton = { TextButton(onClick = { viewModel.resetState() }) { Text("Cancelar") } }
            )
        }
        is LoginState.SelectCobro -> {
            // Each cobro becomes a full-width button whose click action is built from selectCobro
            // and that cobro; dismissing or Cancel resets the state.
            AlertDialog(
                onDismissRequest = { viewModel.resetState() },
                title = { Text("Seleccione la ruta") },
                text = {
                    LazyColumn {
                        items(state.cobros.size) { index ->
                            val cobro = state.cobros[index]
                            val label = SelectCobroLabel(cobro)
                            Button(onClick = SelectCobroClickAction(viewModel::selectCobro, cobro), modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) {
                                with(label) { invoke() }
                            }
                        }
                    }
                },
                confirmButton = { TextButton(onClick = { viewModel.resetState() }) { Text("Cancelar") } }
            )
        }
        else -> Unit
    }
}

/** One key of the dialer; a long press does the key's extra action when it has one. */
@OptIn(ExperimentalFoundationApi::class)
@Composable
fun DialerKey(key: String, onClick: () -> Unit, onLongClick: (() -> Unit)?) {
    // clip comes before background and combinedClickable, so the fill and the press ripple are
    // both circular.
    Box(
        modifier = Modifier
            .size(72.dp)
            .clip(CircleShape)
            .background(Color(0xFFF1F3F4))
            .combinedClickable(onClick = onClick, onLongClick = onLongClick),
        contentAlignment = Alignment.Center
    ) {
        Text(text = key, fontSize = 28.sp, color = Color.Black, fontWeight = FontWeight.Medium)
    }
}

/** The green button's content: a spinner while connecting, else the call icon. */
@Composable
fun RowScope.LoginButtonContent(loginState: State<LoginState>) {
    // Reads loginState.value here, so the button content recomposes when the state switches in or
    // out of Loading.
    if (loginState.value is LoginState.Loading) {
        CircularProgressIndicator(color = Color.White, modifier = Modifier.size(32.dp), strokeWidth = 3.dp)
    } else {
        Icon(Icons.Default.Call, contentDescription = "Llamar", tint = Color.White, modifier = Modifier.size(36.dp))
    }
}

/** Dials the number through the phone app (CALL_PHONE must be granted). */
fun makeCall(context: Context, number: String) {
    // ACTION_CALL starts the call without a confirmation step and throws SecurityException if
    // CALL_PHONE is not granted. FLAG_ACTIVITY_NEW_TASK lets a non-Activity context start it.
    val intent = Intent(Intent.ACTION_CALL, Uri.parse("tel:$number")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
}

/**
 * True only when the permission is granted at this moment.
 */
private fun isGranted(context: Context, permission: String) =
    ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED
