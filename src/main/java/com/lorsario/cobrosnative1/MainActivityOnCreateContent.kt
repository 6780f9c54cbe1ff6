/*
 * Builds the main activity's whole Compose UI and passes the user through three gates in order:
 * required permissions, login, then location permission. While a gate is unmet, the function
 * returns early and shows only that gate. An update check starts before the gates, and its dialog
 * can overlay any of them. Past the gates, it creates the clients repository, starts a first sync
 * and a session watcher, and drives MainScaffold with remembered flags that work as a hand-built
 * navigation stack. Scaffold callbacks and the back handler change those flags through small read
 * and write helpers. Logout, or loss of the session, sets the activity's login state to false,
 * which sends the next composition back to the login gate.
 */
package com.lorsario.cobrosnative1

import androidx.activity.compose.BackHandler
import android.content.Intent
import android.net.Uri
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.pm.PackageInfoCompat
import androidx.lifecycle.viewmodel.compose.viewModel
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.SidFlow
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.dataStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.ui.clients.ClientsViewModel
import com.lorsario.cobrosnative1.ui.login.LoginScreen
import com.lorsario.cobrosnative1.ui.login.LoginViewModel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
    private val database: AppDatabase
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        // This is the activity's own state object, not a copy. Reading it below subscribes this
        // composition, so writes from the login callback, logout or the session watcher recompose
        // straight into the matching gate.
        val isLoggedIn = activity._isLoggedIn
        val context = LocalContext.current
        // rememberSaveable keeps the result across activity recreation, so the permission check
        // runs only when there is no saved value, not on every recomposition.
        val hasPermissions = rememberSaveable {
            mutableStateOf(checkAllRequiredPermissions(context))
        }
        // These navigation flags use plain remember, so they are lost when the activity is
        // recreated and the UI returns to HOME with no panel open. Only hasPermissions,
        // pinPromptShown, isLocationGranted and accountsClientId are saveable.
        val selectedTab = remember { mutableStateOf(BottomTab.HOME) }
        val selectedClient = remember { mutableStateOf<ClienteDto?>(null) }
        val isMapScreen = remember { mutableStateOf(false) }
        val isEditingClient = remember { mutableStateOf(false) }
        val isAccountsScreen = remember { mutableStateOf(false) }
        val isNewClientOpen = remember { mutableStateOf(false) }
        val isAddLoanScreen = remember { mutableStateOf(false) }
        // Null means no loan is open. The back handler clears this before any other level.
        val selectedLoanId = remember { mutableStateOf<Int?>(null) }
        val isAddExpenseScreen = remember { mutableStateOf(false) }
        val isManualRouteScreen = remember { mutableStateOf(false) }
        val isCustomRouteScreen = remember { mutableStateOf(false) }
        val isDelinquentScreen = remember { mutableStateOf(false) }
        val isPendingListScreen = remember { mutableStateOf(false) }
        val isSystemStatusScreen = remember { mutableStateOf(false) }
        val isLogListScreen = remember { mutableStateOf(false) }
        // The four update-dialog states are written only by checkForUpdate and read only by the
        // dialog below.
        val isDialogShown = remember { mutableStateOf(false) }
        val updateUrl = remember { mutableStateOf("") }
        val isForceUpdate = remember { mutableStateOf(false) }
        val dialogMessage = remember { mutableStateOf("") }

        // Keyed on Unit, so the check runs once when this content enters composition, even while a
        // gate below is still unmet. It is cancelled if the composition is disposed.
        LaunchedEffect(Unit) {
            checkForUpdate(updateUrl, isForceUpdate, dialogMessage, isDialogShown)
        }

        // Drawn ahead of the gates, so it appears over the permission, login and location screens
        // as well. While forced, outside taps are ignored and there is no dismiss button, so
        // only the confirm button can act.
        if (isDialogShown.value) {
            // Read once, to decide whether a dismiss button is built at all. onDismissRequest
            // reads the state again at tap time.
            val isForced = isForceUpdate.value
            AlertDialog(
                onDismissRequest = {
                    if (!isForceUpdate.value) isDialogShown.value = false
                },
                confirmButton = {
                    updateDialogConfirm(activity, updateUrl)
                },
                dismissButton = if (!isForced) {
                    {
                        updateDialogDismiss(isDialogShown)
                    }
                } else null,
                title = { },
                text = { updateDialogText(dialogMessage) },
            )
        }

        // Created once per composition and shared by the login view model, the repository and
        // logout.
        val store = remember { TokenStore(activity) }
        val coroutineScope = rememberCoroutineScope()
        // The factory is used only when no LoginViewModel exists yet in the owner's store.
        // Otherwise the existing instance, with the store it was built with, is returned.
        val loginViewModel: LoginViewModel = viewModel(factory = LoginViewModelFactory(store))
        // Saveable, so once a PIN has been submitted the AUTO_LOGIN_PIN extra is no longer
        // offered, even after recreation. Without it, every recomposition of the login screen
        // would pass the extra again.
        val pinPromptShown = rememberSaveable { mutableStateOf(false) }
        
        // Gate order matters. Each early return skips every remember and effect after it, so the
        // repository, the first sync and the session watcher exist only while all three gates
        // pass. Falling back to a gate disposes them.
        if (!readHasPermissions(hasPermissions)) {
            // The callback marks the saved flag, so the next composition moves on to the login
            // gate, and it starts the location service.
            PermissionsGateAll(onAllGranted = {
                onPermissionsGranted(activity, hasPermissions)
            })
            return
        }
        if (!readIsLoggedIn(isLoggedIn)) {
            // Example: on first display with the extra set, its PIN is passed. After onPinSubmit
            // sets pinPromptShown, null is passed instead, so the same PIN is not offered again.
            val autoLoginPin = if (!pinPromptShown.value) activity.intent.getStringExtra("AUTO_LOGIN_PIN") else null
            // onLoginSuccess writes the activity's login state. This recomposes the function past
            // the login gate and into the location gate.
            LoginScreen(
                viewModel = loginViewModel,
                initialPin = autoLoginPin,
                onPinSubmit = { pinPromptShown.value = true },
                onLoginSuccess = {
                    activity._isLoggedIn.value = true
                    activity.startLocationService()
                }
            )
            return
        }
        // Añadimos un gate específico para ubicación
        val isLocationGranted = rememberSaveable { 
            // Either fine or coarse location is enough. Being saveable, the value is computed once
            // per saved state and afterwards changes only through the gate's callback.
            mutableStateOf(
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
            )
        }
        if (!readIsLocationGranted(isLocationGranted)) {
            // Remembered per state object, so the gate gets the same lambda on every
            // recomposition. It flips the flag, which lets the next composition reach the
            // scaffold, and starts the location service.
            val requestLocation = remember(isLocationGranted) {
                {
                    writeIsLocationGranted(isLocationGranted, true)
                    activity.startLocationService()
                }
            }
            LocationPermissionGate(onGranted = requestLocation)
            return
        }

        // Created only after all gates pass and kept for as long as this part of the composition
        // stays. The sync effect below is keyed on it, so it runs once per repository instance.
        val repository = remember {
            ClientsRepository(
                store,
                database
            )
        }
        LaunchedEffect(repository) {
            loadClients(repository)
        }
        // The collect inside suspends for as long as this part of the composition is active.
        // Returning to the login gate disposes it, and a new login starts a fresh watcher.
        LaunchedEffect(Unit) {
            observeSession(activity)
        }
        // As with the login view model, the factory matters only when no ClientsViewModel exists
        // yet in the owner's store.
        val clientsViewModel: ClientsViewModel = viewModel(factory = ClientsViewModelFactory(repository))
        // Saveable, unlike the other panel flags. It holds the id of the client whose accounts are
        // open, kept apart from selectedClient.
        val accountsClientId = rememberSaveable { mutableStateOf<Int?>(null) }
        // Keyed only on accountsClientId and activity. Every other state it captures comes from a
        // key-less remember and keeps the same object, so the lambda never needs rebuilding for
        // them.
        val onBackPressed = remember(accountsClientId, activity) {
            {
                onBackPressed(
                    activity = activity,
                    selectedLoanId = selectedLoanId,
                    isAddLoanScreen = isAddLoanScreen,
                    isAccountsScreen = isAccountsScreen,
                    accountsClientId = accountsClientId,
                    isEditingClient = isEditingClient,
                    isMapScreen = isMapScreen,
                    isNewClientOpen = isNewClientOpen,
                    selectedClient = selectedClient,
                    isAddExpenseScreen = isAddExpenseScreen,
                    isCustomRouteScreen = isCustomRouteScreen,
                    isManualRouteScreen = isManualRouteScreen,
                    isSystemStatusScreen = isSystemStatusScreen,
                    isLogListScreen = isLogListScreen,
                    isDelinquentScreen = isDelinquentScreen,
                    isPendingListScreen = isPendingListScreen,
                    selectedTab = selectedTab
                )
            }
        }
        // Enabled by default, so this handler takes every back press. The activity finishes only
        // through the else branch of onBackPressed.
        BackHandler(onBack = onBackPressed)
        // Each new list emitted by the view model recomposes this function.
        val clientsState = clientsViewModel.clients.collectAsState()
        val clients = readClients(clientsState)
        // LaunchedEffect compares keys by equality, so a new list that is equal to the previous
        // one does not rerun the sync.
        LaunchedEffect(clients) {
            syncSelectedClient(selectedClient, clientsState)
        }
        // Values are read once here and passed down as plain values. Reading them subscribes this
        // function to every flag, so any write from a callback recomposes from here.
        val tab = readSelectedTab(selectedTab)
        val dto = readSelectedClient(selectedClient)
        val mapScreenValue = readIsMapScreen(isMapScreen)
        val editingClientValue = readIsEditingClient(isEditingClient)
        val accountsScreenValue = readIsAccountsScreen(isAccountsScreen)
        val newClientOpenValue = readIsNewClientOpen(isNewClientOpen)
        val addLoanScreenValue = readIsAddLoanScreen(isAddLoanScreen)
        val selectedLoanIdValue = readSelectedLoanId(selectedLoanId)
        val accountsClientIdValue = readAccountsClientId(accountsClientId)
        val addExpenseScreenValue = readIsAddExpenseScreen(isAddExpenseScreen)
        val manualRouteScreenValue = readIsManualRouteScreen(isManualRouteScreen)
        val customRouteScreenValue = readIsCustomRouteScreen(isCustomRouteScreen)
        val delinquentScreenValue = readIsDelinquentScreen(isDelinquentScreen)
        val systemStatusScreenValue = readIsSystemStatusScreen(isSystemStatusScreen)
        val pendingListScreenValue = readIsPendingListScreen(isPendingListScreen)
        val logListScreenValue = readIsLogListScreen(isLogListScreen)
        
        // Changing tabs always closes the add expense, manual route, custom route and system status
        // screens. Client panels survive only when the new tab is CLIENTS. isLogListScreen and
        // accountsClientId are never reset here.
        MainScaffold(
            selectedTab = tab,
            onTabSelected = { selected ->
                writeSelectedTab(selectedTab, selected)
                writeIsAddExpenseScreen(isAddExpenseScreen, false)
                writeIsManualRouteScreen(isManualRouteScreen, false)
                writeIsCustomRouteScreen(isCustomRouteScreen, false)
                writeIsSystemStatusScreen(isSystemStatusScreen, false)
                if (selected != BottomTab.CLIENTS) {
                    writeSelectedClient(selectedClient, null)
                    writeIsMapScreen(isMapScreen, false)
                    writeIsEditingClient(isEditingClient, false)
                    writeIsAccountsScreen(isAccountsScreen, false)
                    writeIsNewClientOpen(isNewClientOpen, false)
                    writeIsAddLoanScreen(isAddLoanScreen, false)
                    writeSelectedLoanId(selectedLoanId, null)
                    writeIsDelinquentScreen(isDelinquentScreen, false)
                    writeIsPendingListScreen(isPendingListScreen, false)
                }
            },
            clientsViewModel = clientsViewModel,
            clientsRepository = repository,
            tokenStore = store,
            selectedClient = dto,
            isMapScreen = mapScreenValue,
            isEditingClient = editingClientValue,
            isAccountsScreen = accountsScreenValue,
            isAddClientScreen = newClientOpenValue,
            isAddLoanScreen = addLoanScreenValue,
            onClientSelected = { client ->
                writeSelectedClient(selectedClient, client)
                writeIsMapScreen(isMapScreen, false)
                writeIsEditingClient(isEditingClient, false)
                writeIsAccountsScreen(isAccountsScreen, false)
                writeIsNewClientOpen(isNewClientOpen, false)
                writeIsAddLoanScreen(isAddLoanScreen, false)
                writeSelectedLoanId(selectedLoanId, null)
            },
            onShowMap = {
                writeIsMapScreen(isMapScreen, true)
                writeIsEditingClient(isEditingClient, false)
                writeIsAccountsScreen(isAccountsScreen, false)
            },
            onBackFromDetail = {
                if (readIsAccountsScreen(isAccountsScreen)) {
                    // Closing the accounts also drops the client they were opened for and the
                    // selected loan. Without that, the next accounts screen would show stale selections.
                    writeIsAccountsScreen(isAccountsScreen, false)
                    writeAccountsClientId(accountsClientId, null)
                    writeSelectedLoanId(selectedLoanId, null)
                } else if (readIsEditingClient(isEditingClient)) {
                    // Edit is closed on its own and the client detail stays, matching the order
                    // used by the back handler.
                    writeIsEditingClient(isEditingClient, false)
                } else {
                    // Neither accounts nor edit is open, so the client detail itself closes and
                    // the map closes with it.
                    writeSelectedClient(selectedClient, null)
                    writeIsMapScreen(isMapScreen, false)
                }
            },
            onBackFromMap = {
                writeIsMapScreen(isMapScreen, false)
            },
            onEditClient = {
                writeIsEditingClient(isEditingClient, true)
                writeIsMapScreen(isMapScreen, false)
                writeIsAccountsScreen(isAccountsScreen, false)
            },
            onViewAccounts = { client ->
                openAccounts(clientsViewModel, accountsClientId, isAccountsScreen, isMapScreen, isEditingClient, client)
            },
            accountsClientId = accountsClientIdValue,
            onAddClient = {
                writeIsNewClientOpen(isNewClientOpen, true)
            },
            onBackFromAddClient = {
                writeIsNewClientOpen(isNewClientOpen, false)
            },
            onAddLoan = {
                writeIsAddLoanScreen(isAddLoanScreen, true)
            },
            onBackFromAddLoan = {
                writeIsAddLoanScreen(isAddLoanScreen, false)
            },
            isAddExpenseScreen = addExpenseScreenValue,
            onAddExpense = {
                writeIsAddExpenseScreen(isAddExpenseScreen, true)
            },
            onBackFromAddExpense = {
                writeIsAddExpenseScreen(isAddExpenseScreen, false)
            },
            selectedLoanId = selectedLoanIdValue,
            onLoanSelected = { loanId ->
                writeSelectedLoanId(selectedLoanId, loanId)
            },
            onBackFromLoan = {
                writeSelectedLoanId(selectedLoanId, null)
            },
            onLogout = {
                onLogout(coroutineScope, activity, store)
            },
            onShowDelinquent = {
                writeIsDelinquentScreen(isDelinquentScreen, true)
                writeSelectedTab(selectedTab, BottomTab.CLIENTS)
            },
            isDelinquentScreen = delinquentScreenValue,
            onShowPendingList = {
                writeIsPendingListScreen(isPendingListScreen, true)
                writeSelectedTab(selectedTab, BottomTab.CLIENTS)
            },
            isPendingListScreen = pendingListScreenValue,
            isManualRouteScreen = manualRouteScreenValue,
            onManualRoute = {
                writeIsManualRouteScreen(isManualRouteScreen, true)
            },
            onBackFromManualRoute = {
                writeIsManualRouteScreen(isManualRouteScreen, false)
            },
            isCustomRouteScreen = customRouteScreenValue,
            onCustomRoute = {
                writeSelectedClient(selectedClient, null)
                writeIsCustomRouteScreen(isCustomRouteScreen, true)
            },
            onBackFromCustomRoute = {
                writeSelectedClient(selectedClient, null)
                writeIsCustomRouteScreen(isCustomRouteScreen, false)
            },
            isSystemStatusScreen = systemStatusScreenValue,
            onShowSystemStatus = {
                writeIsSystemStatusScreen(isSystemStatusScreen, true)
            },
            onBackFromSystemStatus = {
                writeIsSystemStatusScreen(isSystemStatusScreen, false)
            },
            isLogListScreen = logListScreenValue,
            onViewLogs = {
                writeIsLogListScreen(isLogListScreen, true)
            },
            onBackFromLogs = {
                writeIsLogListScreen(isLogListScreen, false)
            }
        )
    }

    /**
     * Each read and write helper below only gets or sets .value of the given state. Reads during
     * composition subscribe to that state, and writes from callbacks schedule a recomposition.
     */
    private fun readIsLoggedIn(state: MutableState<Boolean>): Boolean = state.value

    private fun readHasPermissions(state: MutableState<Boolean>): Boolean = state.value

    private fun writeHasPermissions(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readSelectedTab(state: MutableState<BottomTab>): BottomTab = state.value

    private fun writeSelectedTab(state: MutableState<BottomTab>, tab: BottomTab) {
        state.value = tab
    }

    private fun readSelectedClient(state: MutableState<ClienteDto?>): ClienteDto? = state.value

    private fun writeSelectedClient(state: MutableState<ClienteDto?>, dto: ClienteDto?) {
        state.value = dto
    }

    private fun readIsMapScreen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsMapScreen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsEditingClient(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsEditingClient(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsAccountsScreen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsAccountsScreen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsNewClientOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsNewClientOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsAddLoanScreen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsAddLoanScreen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readSelectedLoanId(state: MutableState<Int?>): Int? = state.value

    private fun writeSelectedLoanId(state: MutableState<Int?>, id: Int?) {
        state.value = id
    }

    private fun readIsAddExpenseScreen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsAddExpenseScreen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsManualRouteScreen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsManualRouteScreen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsCustomRouteScreen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsCustomRouteScreen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsDelinquentScreen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsDelinquentScreen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsPendingListScreen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsPendingListScreen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsSystemStatusScreen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsSystemStatusScreen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsLogListScreen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsLogListScreen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsLocationGranted(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsLocationGranted(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readAccountsClientId(state: MutableState<Int?>): Int? = state.value

    private fun writeAccountsClientId(state: MutableState<Int?>, id: Int?) {
        state.value = id
    }

    private fun readClients(state: State<List<ClienteDto>>): List<ClienteDto> = state.value

    /**
     * The order matches the location gate: first the flag that opens the next gate, then the
     * location service.
     */
    private fun onPermissionsGranted(activity: MainActivity, state: MutableState<Boolean>) {
        writeHasPermissions(state, true)
        activity.startLocationService()
    }

    // Closes the innermost open panel first; on the home tab with nothing open, finishes the activity.
    private fun onBackPressed(
        activity: MainActivity,
        selectedLoanId: MutableState<Int?>,
        isAddLoanScreen: MutableState<Boolean>,
        isAccountsScreen: MutableState<Boolean>,
        accountsClientId: MutableState<Int?>,
        isEditingClient: MutableState<Boolean>,
        isMapScreen: MutableState<Boolean>,
        isNewClientOpen: MutableState<Boolean>,
        selectedClient: MutableState<ClienteDto?>,
        isAddExpenseScreen: MutableState<Boolean>,
        isCustomRouteScreen: MutableState<Boolean>,
        isManualRouteScreen: MutableState<Boolean>,
        isSystemStatusScreen: MutableState<Boolean>,
        isLogListScreen: MutableState<Boolean>,
        isDelinquentScreen: MutableState<Boolean>,
        isPendingListScreen: MutableState<Boolean>,
        selectedTab: MutableState<BottomTab>
    ) {
        // Priority order: each press undoes one step, from innermost to outermost. For example,
        // with the accounts open and a loan selected, the first press clears the loan and the second
        // closes the accounts and their client id. The selected client is cleared only after add
        // loan, accounts, edit, map and new-client are closed.
        when {
            readSelectedLoanId(selectedLoanId) != null -> writeSelectedLoanId(selectedLoanId, null)
            readIsAddLoanScreen(isAddLoanScreen) -> writeIsAddLoanScreen(isAddLoanScreen, false)
            readIsAccountsScreen(isAccountsScreen) -> {
                writeIsAccountsScreen(isAccountsScreen, false)
                writeAccountsClientId(accountsClientId, null)
            }
            readIsEditingClient(isEditingClient) -> writeIsEditingClient(isEditingClient, false)
            readIsMapScreen(isMapScreen) -> writeIsMapScreen(isMapScreen, false)
            readIsNewClientOpen(isNewClientOpen) -> writeIsNewClientOpen(isNewClientOpen, false)
            // Reached only once loan, add loan, accounts, edit, map and new-client are all closed.
            // It leaves the detail and returns to the client list.
            readSelectedClient(selectedClient) != null -> writeSelectedClient(selectedClient, null)
            readIsAddExpenseScreen(isAddExpenseScreen) -> writeIsAddExpenseScreen(isAddExpenseScreen, false)
            readIsCustomRouteScreen(isCustomRouteScreen) -> writeIsCustomRouteScreen(isCustomRouteScreen, false)
            readIsManualRouteScreen(isManualRouteScreen) -> writeIsManualRouteScreen(isManualRouteScreen, false)
            readIsSystemStatusScreen(isSystemStatusScreen) -> writeIsSystemStatusScreen(isSystemStatusScreen, false)
            // isLogListScreen is checked after every other panel, so logs close only when nothing
            // else is open.
            readIsLogListScreen(isLogListScreen) -> writeIsLogListScreen(isLogListScreen, false)
            // A non-home tab always returns to HOME first, closing the delinquent and pending lists.
            // The activity finishes only from HOME with every flag cleared.
            readSelectedTab(selectedTab) != BottomTab.HOME -> {
                writeSelectedTab(selectedTab, BottomTab.HOME)
                writeIsDelinquentScreen(isDelinquentScreen, false)
                writeIsPendingListScreen(isPendingListScreen, false)
            }
            else -> activity.finish()
        }
    }

    /**
     * The accounts and the client edit are exclusive here. Viewing a client's accounts closes the
     * edit and opens the accounts for client.id, with the map closed.
     */
    private fun openAccounts(
        model: ClientsViewModel,
        accountsClientId: MutableState<Int?>,
        isAccountsScreen: MutableState<Boolean>,
        isMapScreen: MutableState<Boolean>,
        isEditingClient: MutableState<Boolean>,
        client: ClienteDto
    ) {
        // The id is taken from the client passed in, not from selectedClient, so accounts can open
        // for a client other than the one in the detail.
        writeAccountsClientId(accountsClientId, client.id)
        writeIsAccountsScreen(isAccountsScreen, true)
        writeIsMapScreen(isMapScreen, false)
        writeIsEditingClient(isEditingClient, false)
        // Runs on every open, so the view model's accounts state is cleared before the screen for
        // this client is shown.
        model.clearAccountsState()
    }

    private fun onLogout(scope: CoroutineScope, activity: MainActivity, store: TokenStore) {
        // coroutineScope is created above the gates, so it stays in composition when logout
        // returns the UI to the login screen, and that return does not cancel this clearing.
        scope.launch {
            logout(store)
        }
        // The flag drops at once, without waiting for the clearing. The next composition shows the
        // login gate, which disposes the session watcher.
        activity._isLoggedIn.value = false
        activity.stopLocationService()
    }

    /**
     * The update check: asks the server for the current version. A newer version_code than the
     * installed one opens the dialog with its message and url; force_update makes it impossible
     * to dismiss. A failed check shows nothing.
     */
    private suspend fun checkForUpdate(
        updateUrl: MutableState<String>,
        isForceUpdate: MutableState<Boolean>,
        dialogMessage: MutableState<String>,
        isDialogShown: MutableState<Boolean>
    ) {
        // A thrown exception, or a response whose body() is null (Retrofit returns null for an
        // unsuccessful response), ends the check silently.
        val info = try { ApiService.api.checkVersion().body() } catch (e: Exception) { null } ?: return
        // getLongVersionCode includes versionCodeMajor, so it compares correctly with a long from
        // the server.
        val installed = PackageInfoCompat.getLongVersionCode(activity.packageManager.getPackageInfo(activity.packageName, 0))
        // Example: server 42 and installed 41 shows the dialog, while server 41 returns with
        // nothing shown.
        if (info.version_code <= installed) return
        updateUrl.value = info.url ?: ""
        isForceUpdate.value = info.force_update
        // Example: title and message both set gives "title\nmessage". Title alone gives just the
        // title. With both null, the joined string is empty and the fixed fallback text is used.
        dialogMessage.value = listOfNotNull(info.title, info.message).joinToString("\n").ifEmpty { "Hay una nueva versión disponible." }
        // Set after the url, force flag and message, so those are already filled when the dialog
        // condition turns true.
        isDialogShown.value = true
    }

    /** Opens the download url of the new version. */
    @Composable
    private fun updateDialogConfirm(activity: MainActivity, updateUrl: MutableState<String>) {
        // The url is read at click time, and the dialog stays open afterwards. For a forced update
        // this button is the only action.
        TextButton(onClick = { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl.value))) }) {
            Text("Actualizar")
        }
    }

    @Composable
    private fun updateDialogDismiss(isDialogShown: MutableState<Boolean>) {
        // Built only when the update is not forced.
        TextButton(onClick = { isDialogShown.value = false }) { Text("Más tarde") }
    }

    @Composable
    private fun updateDialogText(dialogMessage: MutableState<String>) {
        // Reads the state during composition, so a new message redraws the dialog text.
        Text(dialogMessage.value)
    }

    /** First sync after login: pushes the pending queue, then pulls clients and loans. */
    private suspend fun loadClients(repository: ClientsRepository) {
        repository.syncClients()
    }

    /**
     * When a stored session disappears, the app goes back to login. An offline login after a
     * logout has no session id at all, so only the removal of one that was there counts.
     */
    private suspend fun observeSession(activity: MainActivity) {
        // Local to this collection, so every new watcher starts as if no session had existed.
        // Example: the values null, non-null, null log out on the third value. A stream of only
        // nulls never logs out.
        var hadSession = false
        SidFlow(activity.dataStore.data).collect { sid ->
            if (sid != null) {
                hadSession = true
            } else if (hadSession && activity._isLoggedIn.value) {
                activity._isLoggedIn.value = false
                activity.stopLocationService()
            }
        }
    }

    /** Keeps the open client in step with the list, so its panels show the latest data. */
    private fun syncSelectedClient(selectedClient: MutableState<ClienteDto?>, clientsState: State<List<ClienteDto>>) {
        // With no client open, there is nothing to sync.
        val current = selectedClient.value ?: return
        // If the open client is missing from the new list, the old object is kept and its panel
        // stays open.
        val fresh = clientsState.value.firstOrNull { it.id == current.id } ?: return
        // The state is written only when the fresh entry differs by equals, so an unchanged client
        // causes no extra recomposition.
        if (fresh != current) selectedClient.value = fresh
    }

    /** Clears the stored session, PIN and settings. */
    private suspend fun logout(store: TokenStore) {
        // The coroutine in onLogout calls this after the UI has already left the logged-in
        // screens.
        store.clearAll()
    }
}

