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

/**
 * Whole screen content for MainActivity. Every UI flag lives in this composition, and the class
 * only reads and writes them. The database is handed to the repository once the permission, login
 * and location gates have passed.
 */
internal class MainActivityOnCreateContent(
    private val activity: MainActivity,
    private val database: AppDatabase
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        val isLoggedIn = activity._isLoggedIn
        val context = LocalContext.current
        // Saveable, so a result of true survives recreation. The system is only asked on first
        // composition; after that the flag changes only through onPermissionsGranted.
        val hasPermissions = rememberSaveable {
            mutableStateOf(checkAllRequiredPermissions(context))
        }
        val selectedTab = remember { mutableStateOf(BottomTab.HOME) }
        val selectedClient = remember { mutableStateOf<ClienteDto?>(null) }
        val isDetailOpen = remember { mutableStateOf(false) }
        val isFilterOpen = remember { mutableStateOf(false) }
        val isSearchOpen = remember { mutableStateOf(false) }
        val isNewClientOpen = remember { mutableStateOf(false) }
        val isEditOpen = remember { mutableStateOf(false) }
        val selectedIndex = remember { mutableStateOf<Int?>(null) }
        val isConfirmOpen = remember { mutableStateOf(false) }
        val isPaymentOpen = remember { mutableStateOf(false) }
        val isReceiptOpen = remember { mutableStateOf(false) }
        val isHistoryOpen = remember { mutableStateOf(false) }
        val isStatementOpen = remember { mutableStateOf(false) }
        val isDeleteOpen = remember { mutableStateOf(false) }
        val isReportOpen = remember { mutableStateOf(false) }
        val isDialogShown = remember { mutableStateOf(false) }
        val pinText = remember { mutableStateOf("") }
        val isDialogCancelled = remember { mutableStateOf(false) }
        val dialogMessage = remember { mutableStateOf("") }

        // Keyed on Unit, so it starts once when this content enters composition. It runs before
        // any gate, so it is active on the permission and login screens too.
        LaunchedEffect(Unit) {
            syncPinDialog(pinText, isDialogCancelled, dialogMessage, isDialogShown)
        }

        // Drawn ahead of the gates, so it appears over the permission, login and location screens
        // as well. While cancelled, outside taps are ignored and there is no dismiss button, so
        // only the confirm button can act.
        if (isDialogShown.value) {
            val isCancelled = isDialogCancelled.value
            AlertDialog(
                onDismissRequest = {
                    if (!isDialogCancelled.value) isDialogShown.value = false
                },
                confirmButton = {
                    errorDialogConfirm(activity, pinText)
                },
                dismissButton = if (!isCancelled) {
                    {
                        errorDialogText(isDialogShown)
                    }
                } else null,
                title = { },
                text = { errorDialogTitle(dialogMessage) },
            )
        }

        val store = remember { TokenStore(activity) }
        // Taken above the login gate, so it stays in composition when logout sends the screen back
        // to login. That keeps the launched logout from being cancelled by the switch.
        val coroutineScope = rememberCoroutineScope()
        // The factory is used only when no LoginViewModel exists yet. After recreation the
        // existing one is returned.
        val loginViewModel: LoginViewModel = viewModel(factory = LoginViewModelFactory(store))
        // Saveable, so once a PIN is submitted the AUTO_LOGIN_PIN extra is not offered again after
        // recreation.
        val pinPromptShown = rememberSaveable { mutableStateOf(false) }
        
        // The gates run in order: permissions, then login, then location. Each one returns early,
        // so state declared further down is only created after all of them pass.
        if (!readHasPermissions(hasPermissions)) {
            PermissionsGateAll(onAllGranted = {
                onPermissionsGranted(activity, hasPermissions)
            })
            return
        }
        if (!readIsLoggedIn(isLoggedIn)) {
            // The extra is read on every composition until a PIN is submitted. After that,
            // LoginScreen gets null.
            val autoLoginPin = if (!pinPromptShown.value) activity.intent.getStringExtra("AUTO_LOGIN_PIN") else null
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
            // Either fine or coarse location counts as granted. It is checked once and then kept
            // across recreation.
            mutableStateOf(
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == android.content.pm.PackageManager.PERMISSION_GRANTED
            )
        }
        if (!readIsLocationGranted(isLocationGranted)) {
            // Keyed on the state object, so the lambda stays the same across recompositions. The
            // gate opens as soon as the flag is set to true.
            val requestLocation = remember(isLocationGranted) {
                {
                    writeIsLocationGranted(isLocationGranted, true)
                    activity.startLocationService()
                }
            }
            LocationPermissionGate(onGranted = requestLocation)
            return
        }

        // Built only after the gates pass. It is remembered but not saveable, so recreation builds
        // a new instance, and that restarts the effect keyed on it.
        val repository = remember {
            ClientsRepository(
                store,
                database
            )
        }
        LaunchedEffect(repository) {
            loadClients(repository)
        }
        LaunchedEffect(Unit) {
            observeSession(activity)
        }
        // After recreation the retained ClientsViewModel is returned and this factory, with its
        // new repository, is not used.
        val clientsViewModel: ClientsViewModel = viewModel(factory = ClientsViewModelFactory(repository))
        val selectedAccountId = rememberSaveable { mutableStateOf<Int?>(null) }
        // The other captured states are remembered objects, so the lambda holds live references
        // and reads current values when invoked.
        val onBackPressed = remember(selectedAccountId, activity) {
            {
                onBackPressed(
                    activity = activity,
                    selectedIndex = selectedIndex,
                    isEditOpen = isEditOpen,
                    isSearchOpen = isSearchOpen,
                    selectedAccountId = selectedAccountId,
                    isFilterOpen = isFilterOpen,
                    isDetailOpen = isDetailOpen,
                    isNewClientOpen = isNewClientOpen,
                    selectedClient = selectedClient,
                    isConfirmOpen = isConfirmOpen,
                    isReceiptOpen = isReceiptOpen,
                    isPaymentOpen = isPaymentOpen,
                    isDeleteOpen = isDeleteOpen,
                    isReportOpen = isReportOpen,
                    isHistoryOpen = isHistoryOpen,
                    isStatementOpen = isStatementOpen,
                    selectedTab = selectedTab
                )
            }
        }
        // Registered only after all gates, so before login the system back behaviour is left
        // unchanged.
        BackHandler(onBack = onBackPressed)
        val clientsState = clientsViewModel.clients.collectAsState()
        val clients = readClients(clientsState)
        // Restarts whenever the emitted list changes. It gets the State rather than the snapshot,
        // so it reads the latest list.
        LaunchedEffect(clients) {
            syncSelectedClient(selectedClient, clientsState)
        }
        // These values are read during composition, so any change to the flags recomposes
        // MainScaffold.
        val tab = readSelectedTab(selectedTab)
        val dto = readSelectedClient(selectedClient)
        val detailOpenValue = readIsDetailOpen(isDetailOpen)
        val filterOpenValue = readIsFilterOpen(isFilterOpen)
        val searchOpenValue = readIsSearchOpen(isSearchOpen)
        val newClientOpenValue = readIsNewClientOpen(isNewClientOpen)
        val editOpenValue = readIsEditOpen(isEditOpen)
        val selectedIndexValue = readSelectedIndex(selectedIndex)
        val selectedAccountIdValue = readSelectedAccountId(selectedAccountId)
        val confirmOpenValue = readIsConfirmOpen(isConfirmOpen)
        val paymentOpenValue = readIsPaymentOpen(isPaymentOpen)
        val receiptOpenValue = readIsReceiptOpen(isReceiptOpen)
        val historyOpenValue = readIsHistoryOpen(isHistoryOpen)
        val deleteOpenValue = readIsDeleteOpen(isDeleteOpen)
        val statementOpenValue = readIsStatementOpen(isStatementOpen)
        val reportOpenValue = readIsReportOpen(isReportOpen)
        
        // Changing tabs always closes the confirm, payment, receipt and delete flags. Client
        // panels survive only when the new tab is CLIENTS. isReportOpen and selectedAccountId are
        // never reset here.
        MainScaffold(
            selectedTab = tab,
            onTabSelected = { selected ->
                writeSelectedTab(selectedTab, selected)
                writeIsConfirmOpen(isConfirmOpen, false)
                writeIsPaymentOpen(isPaymentOpen, false)
                writeIsReceiptOpen(isReceiptOpen, false)
                writeIsDeleteOpen(isDeleteOpen, false)
                if (selected != BottomTab.CLIENTS) {
                    writeSelectedClient(selectedClient, null)
                    writeIsDetailOpen(isDetailOpen, false)
                    writeIsFilterOpen(isFilterOpen, false)
                    writeIsSearchOpen(isSearchOpen, false)
                    writeIsNewClientOpen(isNewClientOpen, false)
                    writeIsEditOpen(isEditOpen, false)
                    writeSelectedIndex(selectedIndex, null)
                    writeIsHistoryOpen(isHistoryOpen, false)
                    writeIsStatementOpen(isStatementOpen, false)
                }
            },
            clientsViewModel = clientsViewModel,
            clientsRepository = repository,
            tokenStore = store,
            selectedClient = dto,
            isMapScreen = detailOpenValue,
            isEditingClient = filterOpenValue,
            isAccountsScreen = searchOpenValue,
            isAddClientScreen = newClientOpenValue,
            isAddLoanScreen = editOpenValue,
            onClientSelected = { client ->
                writeSelectedClient(selectedClient, client)
                writeIsDetailOpen(isDetailOpen, false)
                writeIsFilterOpen(isFilterOpen, false)
                writeIsSearchOpen(isSearchOpen, false)
                writeIsNewClientOpen(isNewClientOpen, false)
                writeIsEditOpen(isEditOpen, false)
                writeSelectedIndex(selectedIndex, null)
            },
            onShowMap = {
                writeIsDetailOpen(isDetailOpen, true)
                writeIsFilterOpen(isFilterOpen, false)
                writeIsSearchOpen(isSearchOpen, false)
            },
            onBackFromDetail = {
                if (readIsSearchOpen(isSearchOpen)) {
                    // Closing search also drops the account it was opened for and the selected
                    // index. Without that, the next search would show stale selections.
                    writeIsSearchOpen(isSearchOpen, false)
                    writeSelectedAccountId(selectedAccountId, null)
                    writeSelectedIndex(selectedIndex, null)
                } else if (readIsFilterOpen(isFilterOpen)) {
                    writeIsFilterOpen(isFilterOpen, false)
                } else {
                    // With no panel open, this clears the selection and leaves the client list.
                    writeSelectedClient(selectedClient, null)
                    writeIsDetailOpen(isDetailOpen, false)
                }
            },
            onBackFromMap = {
                writeIsDetailOpen(isDetailOpen, false)
            },
            onEditClient = {
                writeIsFilterOpen(isFilterOpen, true)
                writeIsDetailOpen(isDetailOpen, false)
                writeIsSearchOpen(isSearchOpen, false)
            },
            onViewAccounts = { client ->
                onClientPicked(clientsViewModel, selectedAccountId, isSearchOpen, isDetailOpen, isFilterOpen, client)
            },
            accountsClientId = selectedAccountIdValue,
            onAddClient = {
                writeIsNewClientOpen(isNewClientOpen, true)
            },
            onBackFromAddClient = {
                writeIsNewClientOpen(isNewClientOpen, false)
            },
            onAddLoan = {
                writeIsEditOpen(isEditOpen, true)
            },
            onBackFromAddLoan = {
                writeIsEditOpen(isEditOpen, false)
            },
            isAddExpenseScreen = confirmOpenValue,
            onAddExpense = {
                writeIsConfirmOpen(isConfirmOpen, true)
            },
            onBackFromAddExpense = {
                writeIsConfirmOpen(isConfirmOpen, false)
            },
            selectedLoanId = selectedIndexValue,
            onLoanSelected = { index ->
                writeSelectedIndex(selectedIndex, index)
            },
            onBackFromLoan = {
                writeSelectedIndex(selectedIndex, null)
            },
            onLogout = {
                onLogout(coroutineScope, activity, store)
            },
            onShowDelinquent = {
                writeIsHistoryOpen(isHistoryOpen, true)
                writeSelectedTab(selectedTab, BottomTab.CLIENTS)
            },
            isDelinquentScreen = historyOpenValue,
            onShowPendingList = {
                writeIsStatementOpen(isStatementOpen, true)
                writeSelectedTab(selectedTab, BottomTab.CLIENTS)
            },
            isPendingListScreen = statementOpenValue,
            isManualRouteScreen = paymentOpenValue,
            onManualRoute = {
                writeIsPaymentOpen(isPaymentOpen, true)
            },
            onBackFromManualRoute = {
                writeIsPaymentOpen(isPaymentOpen, false)
            },
            isCustomRouteScreen = receiptOpenValue,
            onCustomRoute = {
                writeSelectedClient(selectedClient, null)
                writeIsReceiptOpen(isReceiptOpen, true)
            },
            onBackFromCustomRoute = {
                writeSelectedClient(selectedClient, null)
                writeIsReceiptOpen(isReceiptOpen, false)
            },
            isSystemStatusScreen = deleteOpenValue,
            onShowSystemStatus = {
                writeIsDeleteOpen(isDeleteOpen, true)
            },
            onBackFromSystemStatus = {
                writeIsDeleteOpen(isDeleteOpen, false)
            },
            isLogListScreen = reportOpenValue,
            onViewLogs = {
                writeIsReportOpen(isReportOpen, true)
            },
            onBackFromLogs = {
                writeIsReportOpen(isReportOpen, false)
            }
        )
    }

    /**
     * These wrappers only touch .value. Calling a reader during composition subscribes the caller,
     * and calling a writer from a callback triggers recomposition.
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

    private fun readIsDetailOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsDetailOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsFilterOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsFilterOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsSearchOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsSearchOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsNewClientOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsNewClientOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsEditOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsEditOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readSelectedIndex(state: MutableState<Int?>): Int? = state.value

    private fun writeSelectedIndex(state: MutableState<Int?>, index: Int?) {
        state.value = index
    }

    private fun readIsConfirmOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsConfirmOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsPaymentOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsPaymentOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsReceiptOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsReceiptOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsHistoryOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsHistoryOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsStatementOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsStatementOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsDeleteOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsDeleteOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsReportOpen(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsReportOpen(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readIsLocationGranted(state: MutableState<Boolean>): Boolean = state.value

    private fun writeIsLocationGranted(state: MutableState<Boolean>, value: Boolean) {
        state.value = value
    }

    private fun readSelectedAccountId(state: MutableState<Int?>): Int? = state.value

    private fun writeSelectedAccountId(state: MutableState<Int?>, id: Int?) {
        state.value = id
    }

    private fun readClients(state: State<List<ClienteDto>>): List<ClienteDto> = state.value

    /**
     * The flag is set before the service starts, so the gate is passed on the next composition
     * even if the start call throws.
     */
    private fun onPermissionsGranted(activity: MainActivity, state: MutableState<Boolean>) {
        writeHasPermissions(state, true)
        activity.startLocationService()
    }

    // Closes the innermost open panel first; on the home tab with nothing open, finishes the activity.
    private fun onBackPressed(
        activity: MainActivity,
        selectedIndex: MutableState<Int?>,
        isEditOpen: MutableState<Boolean>,
        isSearchOpen: MutableState<Boolean>,
        selectedAccountId: MutableState<Int?>,
        isFilterOpen: MutableState<Boolean>,
        isDetailOpen: MutableState<Boolean>,
        isNewClientOpen: MutableState<Boolean>,
        selectedClient: MutableState<ClienteDto?>,
        isConfirmOpen: MutableState<Boolean>,
        isReceiptOpen: MutableState<Boolean>,
        isPaymentOpen: MutableState<Boolean>,
        isDeleteOpen: MutableState<Boolean>,
        isReportOpen: MutableState<Boolean>,
        isHistoryOpen: MutableState<Boolean>,
        isStatementOpen: MutableState<Boolean>,
        selectedTab: MutableState<BottomTab>
    ) {
        // Priority order: each press undoes one step, from innermost to outermost. For example,
        // with search open and an index selected, the first press clears the index and the second
        // closes search and its account id. The selected client is cleared only after edit,
        // search, filter, detail and new-client are closed.
        when {
            readSelectedIndex(selectedIndex) != null -> writeSelectedIndex(selectedIndex, null)
            readIsEditOpen(isEditOpen) -> writeIsEditOpen(isEditOpen, false)
            readIsSearchOpen(isSearchOpen) -> {
                writeIsSearchOpen(isSearchOpen, false)
                writeSelectedAccountId(selectedAccountId, null)
            }
            readIsFilterOpen(isFilterOpen) -> writeIsFilterOpen(isFilterOpen, false)
            readIsDetailOpen(isDetailOpen) -> writeIsDetailOpen(isDetailOpen, false)
            readIsNewClientOpen(isNewClientOpen) -> writeIsNewClientOpen(isNewClientOpen, false)
            readSelectedClient(selectedClient) != null -> writeSelectedClient(selectedClient, null)
            readIsConfirmOpen(isConfirmOpen) -> writeIsConfirmOpen(isConfirmOpen, false)
            readIsReceiptOpen(isReceiptOpen) -> writeIsReceiptOpen(isReceiptOpen, false)
            readIsPaymentOpen(isPaymentOpen) -> writeIsPaymentOpen(isPaymentOpen, false)
            readIsDeleteOpen(isDeleteOpen) -> writeIsDeleteOpen(isDeleteOpen, false)
            readIsReportOpen(isReportOpen) -> writeIsReportOpen(isReportOpen, false)
            // A non-home tab always returns to HOME first, closing the delinquent and pending lists.
            // The activity finishes only from HOME with every flag cleared.
            readSelectedTab(selectedTab) != BottomTab.HOME -> {
                writeSelectedTab(selectedTab, BottomTab.HOME)
                writeIsHistoryOpen(isHistoryOpen, false)
                writeIsStatementOpen(isStatementOpen, false)
            }
            else -> activity.finish()
        }
    }

    /**
     * Search and filter are exclusive here. Picking a client from the filter closes it and opens
     * search for client.id, with detail closed.
     */
    private fun onClientPicked(
        model: ClientsViewModel,
        selectedAccountId: MutableState<Int?>,
        isSearchOpen: MutableState<Boolean>,
        isDetailOpen: MutableState<Boolean>,
        isFilterOpen: MutableState<Boolean>,
        client: ClienteDto
    ) {
        writeSelectedAccountId(selectedAccountId, client.id)
        writeIsSearchOpen(isSearchOpen, true)
        writeIsDetailOpen(isDetailOpen, false)
        writeIsFilterOpen(isFilterOpen, false)
        // Resets the model's accounts state for the newly picked account.
        model.clearAccountsState()
    }

    /**
     * Local state flips at once without waiting for logout, so the login screen shows immediately
     * and the location service stops. The launched logout keeps running on the scope taken above
     * the login gate.
     */
    private fun onLogout(scope: CoroutineScope, activity: MainActivity, store: TokenStore) {
        scope.launch {
            logout(store)
        }
        activity._isLoggedIn.value = false
        activity.stopLocationService()
    }

    /**
     * The update check: asks the server for the current version. A newer version_code than the
     * installed one opens the dialog with its message and url; force_update makes it impossible
     * to dismiss. A failed check shows nothing.
     */
    private suspend fun syncPinDialog(
        pinText: MutableState<String>,
        isDialogCancelled: MutableState<Boolean>,
        dialogMessage: MutableState<String>,
        isDialogShown: MutableState<Boolean>
    ) {
        val info = try { ApiService.api.checkVersion().body() } catch (e: Exception) { null } ?: return
        val installed = PackageInfoCompat.getLongVersionCode(activity.packageManager.getPackageInfo(activity.packageName, 0))
        if (info.version_code <= installed) return
        pinText.value = info.url ?: ""
        isDialogCancelled.value = info.force_update
        dialogMessage.value = listOfNotNull(info.title, info.message).joinToString("\n").ifEmpty { "Hay una nueva versión disponible." }
        isDialogShown.value = true
    }

    /** Opens the download url of the new version. */
    @Composable
    private fun errorDialogConfirm(activity: MainActivity, pinText: MutableState<String>) {
        TextButton(onClick = { activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(pinText.value))) }) {
            Text("Actualizar")
        }
    }

    @Composable
    private fun errorDialogText(isDialogShown: MutableState<Boolean>) {
        TextButton(onClick = { isDialogShown.value = false }) { Text("Más tarde") }
    }

    @Composable
    private fun errorDialogTitle(dialogMessage: MutableState<String>) {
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
        val current = selectedClient.value ?: return
        val fresh = clientsState.value.firstOrNull { it.id == current.id } ?: return
        if (fresh != current) selectedClient.value = fresh
    }

    /** Clears the stored session, PIN and settings. */
    private suspend fun logout(store: TokenStore) {
        store.clearAll()
    }
}

