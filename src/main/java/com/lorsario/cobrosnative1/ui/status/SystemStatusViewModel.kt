/*
 * Holds the state behind SystemStatusScreen. The pending queue and the last sync time come from
 * ClientsRepository and are shared with stateIn while collectors exist. The other five values are
 * MutableStateFlows written only by checkServer and syncNow and exposed as StateFlow. Construction
 * starts a health check, and every manual sync ends with another check.
 */
package com.lorsario.cobrosnative1.ui.status

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.local.entity.PendingTransactionEntity
import com.lorsario.cobrosnative1.data.remote.ApiService
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * Server health (health.php), the last sync time, the pending queue and a manual sync.
 */
class SystemStatusViewModel(private val repository: ClientsRepository) : ViewModel() {

    /**
     * The list starts empty until the repository emits. WhileSubscribed(5000) keeps the upstream
     * collected for 5 s after the last collector leaves before it stops.
     */
    val pendingTransactions: StateFlow<List<PendingTransactionEntity>> = repository.pendingTransactions
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), emptyList())

    /**
     * This starts as null, which the screen shows as "Nunca".
     */
    val lastSync: StateFlow<Long?> = repository.lastSync
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5000), null)

    // null until the first check answers.
    private val _serverOnline = MutableStateFlow<Boolean?>(null)
    val serverOnline: StateFlow<Boolean?> = _serverOnline

    private val _serverMessage = MutableStateFlow<String?>(null)
    val serverMessage: StateFlow<String?> = _serverMessage

    private val _isChecking = MutableStateFlow(false)
    val isChecking: StateFlow<Boolean> = _isChecking

    private val _isSyncing = MutableStateFlow(false)
    val isSyncing: StateFlow<Boolean> = _isSyncing

    private val _syncMessage = MutableStateFlow<String?>(null)
    val syncMessage: StateFlow<String?> = _syncMessage

    /**
     * Runs a check at creation, so the screen opens showing "Verificando...".
     */
    init {
        checkServer()
    }

    fun checkServer() {
        viewModelScope.launch {
            _isChecking.value = true
            try {
                // A non-2xx response counts as an answer but is marked offline. Because Retrofit
                // gives no body for it, a bare 503 yields false and "HTTP 503".
                val response = ApiService.api.checkHealth()
                _serverOnline.value = response.isSuccessful
                _serverMessage.value = response.body()?.status ?: "HTTP ${response.code()}"
            } catch (e: Exception) {
                _serverOnline.value = false
                _serverMessage.value = e.message
            }
            // This line runs on both paths, because the catch above does not rethrow.
            _isChecking.value = false
        }
    }

    /**
     * syncLight pushes the pending queue first, then refreshes the cobro detail and the clients.
     */
    fun syncNow() {
        viewModelScope.launch {
            _isSyncing.value = true
            _syncMessage.value = null
            // syncLight returns a Result, so a failure becomes the error message here instead of
            // throwing.
            val result = repository.syncLight()
            _syncMessage.value = if (result.isSuccess) {
                "Sincronización completada"
            } else {
                "Error al sincronizar: ${result.exceptionOrNull()?.message ?: ""}"
            }
            _isSyncing.value = false
            // A new check runs after each sync, so the server card reflects the state after
            // syncing.
            checkServer()
        }
    }
}

/**
 * Builds SystemStatusViewModel when the requested class is it or one of its supertypes, and throws
 * for any other class. That check is what makes the unchecked cast hold.
 */
class SystemStatusViewModelFactory(private val clientsRepository: ClientsRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        if (modelClass.isAssignableFrom(SystemStatusViewModel::class.java)) {
            return SystemStatusViewModel(clientsRepository) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
