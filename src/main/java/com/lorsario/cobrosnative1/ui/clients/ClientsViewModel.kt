/*
 * Holds the UI state for the clients screens and turns user actions into repository calls, each
 * run in a coroutine on viewModelScope. Repository streams (results, clients, currency, last sync,
 * date lock) become StateFlows with defaults. All other state lives in private MutableStateFlows
 * exposed read-only, mostly grouped as loading, message and error flows per action. Account
 * summaries are read from an in-memory cache, then the local database, then the network. After a
 * payment succeeds, the loan detail and the owning client's accounts are reloaded from local
 * storage. Callers learn of completion through callbacks as well as through the flows.
 */
package com.lorsario.cobrosnative1.ui.clients

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsario.cobrosnative1.data.ClientEditData
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.model.ResultsData
import com.lorsario.cobrosnative1.data.remote.ClienteCuentasResponse
import com.lorsario.cobrosnative1.data.remote.ClienteDto
import com.lorsario.cobrosnative1.data.remote.GetCupoResponse
import com.lorsario.cobrosnative1.data.remote.PrestamoDetalleData
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

class ClientsViewModel(internal val repository: ClientsRepository) : ViewModel() {

    /**
     * Each stateIn here shares one upstream collection among collectors and keeps collecting for
     * 5000 ms after the last collector leaves, so a brief unsubscribe does not restart it. Until
     * the first emission the given default is shown.
     */
    val results: StateFlow<ResultsData?> = repository.results
        .map { it }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    init {
        // Runs once per instance at construction, and nothing in this class waits for it to
        // finish.
        viewModelScope.launch {
            repository.preloadStoredCobroDetalle()
        }
    }

    /**
     * If the repository flow throws, one empty list is emitted and collection of that flow ends
     * there, so later repository changes no longer reach this StateFlow.
     */
    val clients: StateFlow<List<ClienteDto>> = repository.clients
        .catch { emit(emptyList()) }
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    val currencySymbol: StateFlow<String> = repository.currencySymbol
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "$")

    val currencyCode: StateFlow<String> = repository.currencyCode
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), "COP")

    val lastSync: StateFlow<Long> = repository.lastSync
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), 0L)

    val bloquearFechasVentas: StateFlow<Boolean> = repository.bloquearFechasVentas
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), false)

    /**
     * Shared by sync and fetchManualRouteClients; each sets it true when it starts and false when
     * it ends.
     */
    private val _isLoading = MutableStateFlow(false)
    val isLoading: StateFlow<Boolean> = _isLoading

    private val _error = MutableStateFlow<String?>(null)
    val error: StateFlow<String?> = _error

    private val _editLoading = MutableStateFlow(false)
    val editLoading: StateFlow<Boolean> = _editLoading

    private val _editMessage = MutableStateFlow<String?>(null)
    val editMessage: StateFlow<String?> = _editMessage

    private val _editError = MutableStateFlow<String?>(null)
    val editError: StateFlow<String?> = _editError

    /**
     * Keyed by client id and always replaced with a new map built with +, so the StateFlow emits a
     * new instance and observers see the change.
     */
    private val _accountsByClient = MutableStateFlow<Map<Int, ClienteCuentasResponse>>(emptyMap())
    val accountsByClient: StateFlow<Map<Int, ClienteCuentasResponse>> = _accountsByClient

    /**
     * Holds a single id: the client whose accounts are being loaded, or null when no load is
     * pending.
     */
    private val _accountsLoadingId = MutableStateFlow<Int?>(null)
    val accountsLoadingId: StateFlow<Int?> = _accountsLoadingId

    /**
     * A null value for a client means its last attempt showed no error; loadClientAccounts resets
     * the entry to null before each attempt.
     */
    private val _accountsErrorByClient = MutableStateFlow<Map<Int, String?>>(emptyMap())
    val accountsErrorByClient: StateFlow<Map<Int, String?>> = _accountsErrorByClient

    private val _customRouteOrder = MutableStateFlow<List<Int>>(emptyList())
    val customRouteOrder: StateFlow<List<Int>> = _customRouteOrder

    private val _loanDetailLoading = MutableStateFlow(false)
    val loanDetailLoading: StateFlow<Boolean> = _loanDetailLoading

    private val _loanDetail = MutableStateFlow<PrestamoDetalleData?>(null)
    val loanDetail: StateFlow<PrestamoDetalleData?> = _loanDetail

    private val _loanDetailError = MutableStateFlow<String?>(null)
    val loanDetailError: StateFlow<String?> = _loanDetailError

    private val _loanActionLoading = MutableStateFlow(false)
    val loanActionLoading: StateFlow<Boolean> = _loanActionLoading

    private val _loanActionMessage = MutableStateFlow<String?>(null)
    val loanActionMessage: StateFlow<String?> = _loanActionMessage

    private val _loanActionError = MutableStateFlow<String?>(null)
    val loanActionError: StateFlow<String?> = _loanActionError

    private val _cupo = MutableStateFlow<GetCupoResponse?>(null)
    val cupo: StateFlow<GetCupoResponse?> = _cupo

    private val _cupoError = MutableStateFlow<String?>(null)
    val cupoError: StateFlow<String?> = _cupoError

    private val _photoUploadLoading = MutableStateFlow(false)
    val photoUploadLoading: StateFlow<Boolean> = _photoUploadLoading

    private val _photoUploadMessage = MutableStateFlow<String?>(null)
    val photoUploadMessage: StateFlow<String?> = _photoUploadMessage

    private val _photoUploadError = MutableStateFlow<String?>(null)
    val photoUploadError: StateFlow<String?> = _photoUploadError

    private val _addClientLoading = MutableStateFlow(false)
    val addClientLoading: StateFlow<Boolean> = _addClientLoading

    private val _manualRouteClients = MutableStateFlow<List<ClienteDto>>(emptyList())
    val manualRouteClients: StateFlow<List<ClienteDto>> = _manualRouteClients

    /**
     * On failure the previous manual route list stays and the exception message goes to error;
     * unlike sync, error is not cleared before the call.
     */
    fun fetchManualRouteClients() {
        viewModelScope.launch {
            _isLoading.value = true
            try {
                _manualRouteClients.value = repository.getManualRouteClients()
            } catch (e: Exception) {
                _error.value = e.message
            } finally {
                _isLoading.value = false
            }
        }
    }

    /**
     * Keeps any previous cupo visible until a new one arrives and replaces it only on success;
     * checkCupo clears it first instead.
     */
    fun loadCupo(clienteId: Int, cobroId: Int) {
        viewModelScope.launch {
            _cupoError.value = null
            repository.getClientCupo(clienteId, cobroId)
                .onSuccess { _cupo.value = it }
                .onFailure { _cupoError.value = it.message ?: "Error al obtener cupo" }
        }
    }

    private val _addLoanLoading = MutableStateFlow(false)
    val addLoanLoading: StateFlow<Boolean> = _addLoanLoading

    /**
     * Job of the running loadClientAccounts call, cancelled whenever a new load starts or
     * clearAccountsState runs.
     */
    private var loadAccountsJob: Job? = null
    /**
     * Client whose accounts are wanted now; a load that finds a different id here after resuming
     * drops its result.
     */
    private var currentAccountsClientId: Int? = null
    /**
     * In-memory map that the UI does not observe and that survives clearAccountsState. Once a
     * client is in it, loadClientAccounts answers from it without reading the database or network.
     * confirmCuotas, addAbono and addLoan overwrite entries with fresh local data.
     */
    private val accountsCache = mutableMapOf<Int, ClienteCuentasResponse>()

    /**
     * Error is cleared before the call and set only on failure, falling back to a fixed message
     * when the exception has none.
     */
    fun sync() {
        viewModelScope.launch {
            _isLoading.value = true
            _error.value = null
            val result = repository.syncClients()
            _isLoading.value = false
            if (result.isFailure) {
                _error.value = result.exceptionOrNull()?.message ?: "Error al cargar resumen"
            }
        }
    }

    /** Carga el orden personalizado de la ruta */
    fun loadCustomRouteOrder() {
        viewModelScope.launch {
            // Replaces the order with whatever the repository returns, and no loading or error
            // state is set.
            _customRouteOrder.value = repository.getCustomRouteOrder()
        }
    }

    /** Guarda el orden personalizado de la ruta */
    fun saveCustomRouteOrder(orderIds: List<Int>, onResult: ((Boolean) -> Unit)? = null) {
        viewModelScope.launch {
            try {
                // The exposed order changes only after this returns without throwing, so a failed
                // save keeps the previous order and reports false.
                repository.saveCustomRouteOrder(orderIds)
                _customRouteOrder.value = orderIds
                onResult?.invoke(true)
            } catch (e: Exception) {
                onResult?.invoke(false)
            }
        }
    }

    /**
     * Message and error are cleared first so no stale result shows. onSuccess runs before
     * editLoading returns to false.
     */
    fun updateClient(data: ClientEditData, cliente: ClienteDto, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _editLoading.value = true
            _editError.value = null
            _editMessage.value = null
            repository.updateClient(data, cliente)
                .onSuccess {
                    _editMessage.value = it
                    onSuccess()
                }
                .onFailure { _editError.value = it.message ?: "Error al actualizar cliente" }
            _editLoading.value = false
        }
    }

    fun loadClientAccounts(clienteId: Int) {
        // Cancels before switching the current id. For example, opening client 7 then client 9
        // cancels 7's job, and if 7's repository call still returns, the id check below sees 9 and
        // discards it.
        loadAccountsJob?.cancel()
        currentAccountsClientId = clienteId
        _accountsLoadingId.value = clienteId
        // Clears only this client's error entry, leaving other clients' errors in place.
        _accountsErrorByClient.value = _accountsErrorByClient.value + (clienteId to null)
        loadAccountsJob = viewModelScope.launch {
            // 1) Cache en memoria: respuesta instantánea
            accountsCache[clienteId]?.let { cached ->
                _accountsByClient.value = _accountsByClient.value + (clienteId to cached)
                _accountsLoadingId.value = null
                // A cache hit ends the load here, so no database read or network refresh happens
                // for this client in this call.
                return@launch
            }
            // 2) Local desde BD
            val local = repository.getLocalClientAccounts(clienteId)
            // Checked again after each suspending call, so results for a client that is no longer
            // current are never written.
            if (currentAccountsClientId != clienteId) return@launch
            // Local data is shown and cached right away, and the network result below may replace
            // it.
            if (local != null) {
                _accountsByClient.value = _accountsByClient.value + (clienteId to local)
                accountsCache[clienteId] = local
            }
            // 3) Actualizar desde red
            val networkResult = repository.loadClientAccounts(clienteId)
            if (currentAccountsClientId != clienteId) return@launch
            // A network failure is reported only when there was no local copy; otherwise the local
            // copy stays on screen and the failure is not shown.
            if (networkResult.isSuccess) {
                val data = networkResult.getOrNull()
                if (data != null) {
                    _accountsByClient.value = _accountsByClient.value + (clienteId to data)
                    accountsCache[clienteId] = data
                }
            } else if (local == null) {
                _accountsErrorByClient.value = _accountsErrorByClient.value + (
                    clienteId to (networkResult.exceptionOrNull()?.message ?: "Error al cargar cuentas")
                )
            }
            // Only reached when the id still matches, so a superseded load leaves the flag to the
            // newer one.
            _accountsLoadingId.value = null
        }
    }

    fun clearAccountsState() {
        loadAccountsJob?.cancel()
        // With the id cleared, the checks in loadClientAccounts discard the result of any load
        // that resumes after cancellation.
        currentAccountsClientId = null
        // The cancelled load no longer clears its loading flag.
        _accountsLoadingId.value = null
        // Keep cache for next visit
    }

    /**
     * Clearing the detail to null first keeps the previous loan's data from showing under the new
     * id. A local copy turns the spinner off early. A network success then replaces it, and a
     * network failure is shown only when nothing local existed.
     */
    fun loadLoanDetail(prestamoId: Int) {
        // Cancelling the previous job means only the latest prestamoId writes to the detail flows.
        loadLoanDetailJob?.cancel()
        loadLoanDetailJob = viewModelScope.launch {
            _loanDetailLoading.value = true
            _loanDetailError.value = null
            _loanDetail.value = null
            // 1) Local desde BD
            val local = repository.getLocalLoanDetail(prestamoId)
            if (local != null) {
                _loanDetail.value = local
                _loanDetailLoading.value = false
            }
            // 2) Actualizar desde red
            val networkResult = repository.loadLoanDetail(prestamoId)
            if (networkResult.isSuccess) {
                _loanDetail.value = networkResult.getOrNull()
            } else if (local == null) {
                _loanDetailError.value = networkResult.exceptionOrNull()?.message ?: "Error al cargar detalle"
            }
            _loanDetailLoading.value = false
        }
    }
    /**
     * Declared after loadLoanDetail but still set to null during construction, before any method
     * can run.
     */
    private var loadLoanDetailJob: Job? = null

    /**
     * Marks the chosen cuotas paid on screen before the request. With cuotas [3, 5] and items with
     * ids 1 to 6, items 3 and 5 get estado "pagado" and today's date, and the rest are unchanged.
     */
    fun confirmCuotas(
        prestamoId: Int,
        cuotas: List<Int>,
        lat: Double? = null,
        lng: Double? = null,
        onSuccess: () -> Unit
    ) {
        // Actualizar inmediatamente la UI
        val currentDetail = _loanDetail.value
        val currentCuotas = currentDetail?.cuotas_list
        if (currentDetail != null && currentCuotas != null) {
            // Formatted as yyyy-MM-dd with the device's default locale and time zone. After
            // success it is replaced by the local copy when one exists.
            val today = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault()).format(Date())
            val updated = currentCuotas.map { c ->
                if (cuotas.contains(c.id)) c.copy(estado = "pagado", fecha_pago = today) else c
            }
            // Written synchronously before the coroutine starts, so the screen shows the change
            // right away.
            _loanDetail.value = currentDetail.copy(cuotas_list = updated)
        }
        viewModelScope.launch {
            _loanActionLoading.value = true
            _loanActionError.value = null
            _loanActionMessage.value = null
            // On success the detail is reloaded from local storage, replacing the optimistic copy.
            // If no local detail exists, the optimistic copy remains.
            repository.confirmCuotas(prestamoId, cuotas, lat, lng)
                .onSuccess { msg ->
                    _loanActionMessage.value = msg
                    // Cargar detalle local
                    val localDetail = repository.getLocalLoanDetail(prestamoId)
                    if (localDetail != null) {
                        _loanDetail.value = localDetail
                        // Actualizar cuentas desde local si tenemos cliente_id
                        val clienteId = localDetail.cliente_id
                        // A null or non-positive cliente_id skips the accounts refresh.
                        if (clienteId != null && clienteId > 0) {
                            val localAccounts = repository.getLocalClientAccounts(clienteId)
                            if (localAccounts != null) {
                                _accountsByClient.value = _accountsByClient.value + (clienteId to localAccounts)
                                accountsCache[clienteId] = localAccounts
                            }
                        }
                    }
                    // Runs after the refresh and before loanActionLoading is cleared.
                    onSuccess()
                }
                .onFailure {
                    // Nothing was recorded: the cuotas marked paid above are shown unpaid again.
                    if (currentDetail != null && currentCuotas != null) _loanDetail.value = currentDetail
                    _loanActionError.value = it.message ?: "Error al confirmar pagos"
                }
            _loanActionLoading.value = false
        }
    }

    /**
     * On success sync() starts its own coroutine, so onSuccess is called without waiting for the
     * client list to refresh. That refresh also toggles isLoading and error.
     */
    fun uploadClientPhoto(clienteId: Int, file: File, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _photoUploadLoading.value = true
            _photoUploadError.value = null
            _photoUploadMessage.value = null
            repository.uploadClientPhoto(clienteId, file)
                .onSuccess { msg ->
                    _photoUploadMessage.value = msg
                    sync() // Refresh client list to get new foto
                    onSuccess()
                }
                .onFailure { _photoUploadError.value = it.message ?: "Error al subir foto" }
            _photoUploadLoading.value = false
        }
    }

    /**
     * Clears only message and error; the loading flag is left to the upload coroutine.
     */
    fun clearPhotoUploadState() {
        _photoUploadMessage.value = null
        _photoUploadError.value = null
    }

    fun addClient(
        cobroId: Int,
        nombre: String,
        apellido: String,
        cedula: String,
        negocio: String,
        telefono: String,
        direccion: String,
        nombreFiador: String,
        telefonoFiador: String,
        lat: Double?,
        lng: Double?,
        photoFile: File?,
        onSuccess: (Int) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            _addClientLoading.value = true
            // The client is created with no photo (null is passed last). The photo, if given, is
            // uploaded afterwards only when the returned id is positive, and that upload's result
            // is not checked. The list sync also runs in its own coroutine, so onSuccess gets the
            // id before either finishes.
            repository.addClient(
                cobroId, nombre, apellido, cedula, negocio, telefono, direccion,
                nombreFiador, telefonoFiador, lat, lng, null
            ).fold(
                onSuccess = { clienteId ->
                    onSuccess(clienteId)
                    _addClientLoading.value = false
                    // Upload photo if provided (fire and forget)
                    if (clienteId > 0 && photoFile != null) {
                        viewModelScope.launch {
                            repository.uploadClientPhoto(clienteId, photoFile)
                        }
                    }
                    // Sync clients list
                    viewModelScope.launch {
                        // Calls the repository directly rather than sync(), so isLoading and error
                        // are left alone.
                        repository.syncClients()
                    }
                },
                onFailure = {
                    onError(it.message ?: "Error al crear cliente")
                    _addClientLoading.value = false
                }
            )
        }
    }

    /**
     * onSuccess gets the new prestamoId before accounts are refreshed. The refresh prefers local
     * storage, writing to both the flow and the cache. Only when local returns null does it fall
     * back to loadClientAccounts, which runs its own cache, database and network steps.
     */
    fun addLoan(
        clienteId: Int,
        cobroId: Int,
        valor: Double,
        interes: Double,
        cuotas: Int,
        detalle: String,
        fechaInicio: String,
        onSuccess: (Int) -> Unit,
        onError: (String) -> Unit
    ) {
        viewModelScope.launch {
            _addLoanLoading.value = true
            repository.addLoan(clienteId, cobroId, valor, interes, cuotas, detalle, fechaInicio)
                .fold(
                    onSuccess = { prestamoId ->
                        onSuccess(prestamoId)
                        // Reload client accounts to get updated loan data
                        val local = repository.getLocalClientAccounts(clienteId)
                        if (local != null) {
                            _accountsByClient.value = _accountsByClient.value + (clienteId to local)
                            accountsCache[clienteId] = local
                        } else {
                            // If no local data yet, fetch from remote
                            loadClientAccounts(clienteId)
                        }
                        _addLoanLoading.value = false
                    },
                    onFailure = {
                        onError(it.message ?: "Error al crear préstamo")
                        _addLoanLoading.value = false
                    }
                )
        }
    }

    fun checkCupo(clienteId: Int, cobroId: Int) {
        viewModelScope.launch {
            // Clears the cupo and its error first, so no limit is shown while the request runs.
            _cupo.value = null
            _cupoError.value = null
            repository.getClientCupo(clienteId, cobroId)
                .onSuccess { _cupo.value = it }
                .onFailure { _cupoError.value = it.message ?: "Error al obtener cupo" }
        }
    }

    /**
     * Shares the loanAction flags with confirmCuotas and addAbono, but after success it does not
     * reload the loan detail or accounts.
     */
    fun addMulta(prestamoId: Int, monto: Double, detalle: String, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _loanActionLoading.value = true
            _loanActionError.value = null
            _loanActionMessage.value = null
            repository.addMulta(prestamoId, monto, detalle)
                .onSuccess { msg ->
                    _loanActionMessage.value = msg
                    onSuccess()
                }
                .onFailure { _loanActionError.value = it.message ?: "Error al agregar multa" }
            _loanActionLoading.value = false
        }
    }

    /**
     * Refreshes detail and accounts from local storage after success, as confirmCuotas does, but
     * makes no optimistic change, so the old detail shows until the request completes.
     */
    fun addAbono(prestamoId: Int, monto: Double, lat: Double? = null, lng: Double? = null, onSuccess: () -> Unit) {
        viewModelScope.launch {
            _loanActionLoading.value = true
            _loanActionError.value = null
            _loanActionMessage.value = null
            repository.addAbono(prestamoId, monto, lat, lng)
                .onSuccess { msg ->
                    _loanActionMessage.value = msg
                    val localDetail = repository.getLocalLoanDetail(prestamoId)
                    if (localDetail != null) {
                        _loanDetail.value = localDetail
                        val clienteId = localDetail.cliente_id
                        if (clienteId != null && clienteId > 0) {
                            val localAccounts = repository.getLocalClientAccounts(clienteId)
                            if (localAccounts != null) {
                                _accountsByClient.value = _accountsByClient.value + (clienteId to localAccounts)
                                accountsCache[clienteId] = localAccounts
                            }
                        }
                    }
                    onSuccess()
                }
                .onFailure { _loanActionError.value = it.message ?: "Error al agregar abono" }
            _loanActionLoading.value = false
        }
    }

    /**
     * Sets no loading or error flows; the outcome reaches the caller only through onSuccess or
     * onError.
     */
    fun recordVisit(clienteId: Int, motivo: String, comentario: String?, lat: Double?, lng: Double?, onSuccess: () -> Unit, onError: (String) -> Unit) {
        viewModelScope.launch {
            repository.recordVisit(clienteId, motivo, comentario, lat, lng)
                .onSuccess { onSuccess() }
                .onFailure { onError(it.message ?: "Error al registrar novedad") }
        }
    }
}
