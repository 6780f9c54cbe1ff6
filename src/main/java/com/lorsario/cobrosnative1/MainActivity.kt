package com.lorsario.cobrosnative1

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import com.lorsario.cobrosnative1.data.remote.NetworkLogger
import com.lorsario.cobrosnative1.ui.clients.ClientsViewModel
import com.lorsario.cobrosnative1.ui.login.LoginViewModel

/** Tabs of the main screen's bottom bar. */
enum class BottomTab { HOME, CLIENTS, GRAPH, PROFILE }

/**
 * Opens the database, starts the API log and shows MainActivityOnCreateContent, which holds the
 * whole screen. It starts logged out, so the login dialer shows at every start.
 */
class MainActivity : ComponentActivity() {

    val _isLoggedIn: MutableState<Boolean> = mutableStateOf(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val database = AppDatabase.getDatabase(this)
        NetworkLogger.init(this, database.apiLogDao())
        val content = MainActivityOnCreateContent(this, database)
        setContent { content() }
    }

    fun startLocationService() {
        startService(Intent(this, LocationService::class.java))
    }

    fun stopLocationService() {
        stopService(Intent(this, LocationService::class.java))
    }
}

class LoginViewModelFactory(private val tokenStore: TokenStore) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = LoginViewModel(tokenStore) as T
}

class ClientsViewModelFactory(private val repository: ClientsRepository) : ViewModelProvider.Factory {
    @Suppress("UNCHECKED_CAST")
    override fun <T : ViewModel> create(modelClass: Class<T>): T = ClientsViewModel(repository) as T
}
