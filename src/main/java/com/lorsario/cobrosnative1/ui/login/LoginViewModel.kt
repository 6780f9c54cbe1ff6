/*
 * Drives a PIN-keypad login screen that also lists the device call log and phone contacts,
 * publishing each piece as a StateFlow for the UI to observe. Digits build up in the pin flow.
 * login sends the PIN to the API, adding the password only while the state is RequirePassword. The
 * reply moves state through Loading to Success, RequirePassword, SelectCobro or Error. TokenStore
 * is the shared store: login writes the session id, PIN, password and chosen cobro into it, and
 * reads back the cached password, its auth time and the saved PIN for automatic and offline login.
 * sendPanicAlert later uses the session id kept there.
 */
package com.lorsario.cobrosnative1.ui.login

import android.content.Context
import android.provider.CallLog
import android.provider.ContactsContract
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.remote.ApiService
import com.lorsario.cobrosnative1.data.remote.CobroSimpleDto
import java.io.IOException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

class LoginViewModel(
    private val tokenStore: TokenStore
) : ViewModel() {

    private val _pin = MutableStateFlow("")
    val pin: StateFlow<String> = _pin

    private val _password = MutableStateFlow("")
    val password: StateFlow<String> = _password

    /**
     * Besides telling the UI which step to show, this value decides in login whether the password
     * is sent, so the state must be RequirePassword before a login call that needs one.
     */
    private val _state = MutableStateFlow<LoginState>(LoginState.Idle)
    val state: StateFlow<LoginState> = _state

    private val _recentCalls = MutableStateFlow<List<RecentCall>>(emptyList())
    val recentCalls: StateFlow<List<RecentCall>> = _recentCalls

    private val _contacts = MutableStateFlow<List<Contact>>(emptyList())
    val contacts: StateFlow<List<Contact>> = _contacts

    /**
     * Changing the tab only switches what is shown; loading calls or contacts is a separate call.
     */
    private val _currentTab = MutableStateFlow(DialerTab.KEYPAD)
    val currentTab: StateFlow<DialerTab> = _currentTab

    fun setTab(tab: DialerTab) {
        _currentTab.value = tab
    }

    /**
     * Queries the call log newest first on the IO dispatcher and publishes at most 50 entries. Any
     * exception, including a SecurityException when permission is missing, is printed, and the
     * rows collected before it are still published.
     */
    fun fetchRecentCalls(context: Context) {
        viewModelScope.launch {
            _recentCalls.value = withContext(Dispatchers.IO) {
                val callsList = mutableListOf<RecentCall>()
                var cursor: android.database.Cursor? = null
                try {
                    val queryUri = CallLog.Calls.CONTENT_URI
                    val projection = null
                    val selection = null
                    val selectionArgs = null
                    val sortOrder = "date DESC"
                    cursor = context.contentResolver.query(
                        queryUri,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder
                    )

                    cursor?.use {
                        val numberIndex = it.getColumnIndex(CallLog.Calls.NUMBER)
                        val typeIndex = it.getColumnIndex(CallLog.Calls.TYPE)
                        val dateIndex = it.getColumnIndex(CallLog.Calls.DATE)
                        val cachedNameIndex = it.getColumnIndex(CallLog.Calls.CACHED_NAME)
                        var count = 0
                        // The limit is checked after moveToNext, so the loop ends once 50 rows
                        // have been added. With 120 log rows, the 51st pass sees count 50 and
                        // stops.
                        while (it.moveToNext() && count < 50) {
                            count++
                            val phone = if (numberIndex != -1) it.getString(numberIndex) else ""
                            val type = if (typeIndex != -1) it.getInt(typeIndex) else 1
                            val date = if (dateIndex != -1) it.getLong(dateIndex) else 0L
                            val name = if (cachedNameIndex != -1) it.getString(cachedNameIndex) else null
                            callsList.add(RecentCall(number = phone!!, type = type, date = date, name = name))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                callsList
            }
        }
    }

    /**
     * Reads every phone-number row from the contacts provider, sorted by display name. A contact
     * with two numbers therefore appears twice. Exceptions are printed, and the rows read so far
     * are published.
     */
    fun fetchContacts(context: Context) {
        viewModelScope.launch {
            _contacts.value = withContext(Dispatchers.IO) {
                val contactsList = mutableListOf<Contact>()
                var cursor: android.database.Cursor? = null
                try {
                    val queryUri = ContactsContract.CommonDataKinds.Phone.CONTENT_URI
                    val projection = null
                    val selection = null
                    val selectionArgs = null
                    val sortOrder = "display_name ASC"
                    cursor = context.contentResolver.query(
                        queryUri,
                        projection,
                        selection,
                        selectionArgs,
                        sortOrder
                    )

                    cursor?.use {
                        val idIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone._ID)
                        val nameIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)
                        val numberIndex = it.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)
                        while (it.moveToNext()) {
                            val id = if (idIndex != -1) it.getString(idIndex) else ""
                            val name = if (nameIndex != -1) it.getString(nameIndex) else "Desconocido"
                            val number = if (numberIndex != -1) it.getString(numberIndex) else null
                            // A null id becomes empty and a null name becomes "Desconocido", while
                            // a null number is kept as null.
                            contactsList.add(Contact(id = id ?: "", name = name ?: "Desconocido", number = number))
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                contactsList
            }
        }
    }

    /**
     * Replaces the whole PIN without the 20-character cap that onDigit applies.
     */
    fun setPinDirectly(pin: String) {
        _pin.value = pin
    }

    fun onPasswordChanged(text: String) {
        _password.value = text
    }

    /**
     * The cap is checked before appending, and d is appended exactly as given.
     */
    fun onDigit(d: String) {
        if (_pin.value.length >= 20) return
        _pin.value += d
    }

    fun onDelete() {
        if (_pin.value.isEmpty()) return
        _pin.value = _pin.value.dropLast(1)
    }

    /**
     * Uses the same four-character minimum that login checks again on its own, because login is
     * public and can be called directly.
     */
    fun onLoginClicked() {
        val currentLength = _pin.value.length
        if (currentLength < 4) {
            _state.value = LoginState.Error("Marque los 4 números del código")
            return
        }
        login()
    }

    fun login() {
        val pinCode = _pin.value
        if (pinCode.length < 4) {
            _state.value = LoginState.Error("Marque los 4 números del código")
            return
        }

        // On the first attempt pwd is null. A password goes out only after a reply has switched
        // the state to RequirePassword, or after the automatic reuse below has done so.
        val pwd = if (_state.value is LoginState.RequirePassword) _password.value else null

        viewModelScope.launch {
            _state.value = LoginState.Loading
            try {
                val response = ApiService.api.login(pinCode, pwd)
                if (response.isSuccessful) {
                    val body = response.body()
                    if (body != null && body.require_password == true) {
                        val lastAuthTime = tokenStore.getLastPasswordAuthTime()
                        val cachedPwd = tokenStore.getCachedPassword()
                        // 8 × 60 × 60 × 1000 = 28,800,000 ms. A cached password whose last auth
                        // time is older than this is not reused, and the user is asked instead.
                        val eightHoursMillis = 8 * 60 * 60 * 1000L
                        val isWithinLimit = (System.currentTimeMillis() - lastAuthTime) < eightHoursMillis

                        // A recently cached password is reused to log in again automatically
                        if (isWithinLimit && !cachedPwd.isNullOrEmpty()) {
                            _password.value = cachedPwd
                            _state.value = LoginState.RequirePassword(
                                userName = body.user_name ?: "Usuario",
                                userRole = body.user_role
                            )
                            // This nested login sees the RequirePassword state just set, so it
                            // sends the cached password as pwd. It starts its own coroutine, and
                            // this one ends here.
                            login()
                            return@launch
                        }

                        _state.value = LoginState.RequirePassword(
                            userName = body.user_name ?: "Usuario",
                            userRole = body.user_role
                        )
                        return@launch
                    }

                    // A successful login stores the sid and PIN. The password is saved only when
                    // one was sent, and the user name only when the server returned one.
                    if (body != null && body.success && body.sid != null) {
                        tokenStore.saveSid(body.sid)
                        tokenStore.savePin(pinCode)
                        if (!pwd.isNullOrEmpty()) {
                            tokenStore.savePasswordAuth(pwd)
                        }
                        if (!body.user_name.isNullOrEmpty()) {
                            tokenStore.saveUserName(body.user_name)
                        }

                        val cobros = body.cobros
                        // Zero or one cobro ends in Success, storing the single cobro when there
                        // is one. Two or more hand the list to the UI as SelectCobro, and
                        // selectCobro then completes the login.
                        if (cobros == null || cobros.size <= 1) {
                            if (cobros != null && cobros.size == 1) {
                                val cobroAuth = cobros[0]
                                tokenStore.saveCobroInfo(cobroAuth.id, cobroAuth.nombre_cobro)
                            }
                            _state.value = LoginState.Success
                        } else {
                            _state.value = LoginState.SelectCobro(cobros)
                        }
                    } else {
                        val errMsg = body?.error ?: "Credenciales incorrectas"
                        // A failed attempt that sent a password also clears the cached password.
                        if (!pwd.isNullOrEmpty()) tokenStore.clearCachedPassword()
                        _state.value = LoginState.Error(errMsg)
                    }
                } else {
                    val statusCode = response.code()
                    // Any HTTP error status clears a sent password before the message is chosen.
                    if (!pwd.isNullOrEmpty()) tokenStore.clearCachedPassword()
                    
                    val errMsg = when (statusCode) {
                        401 -> {
                            try {
                                val errorBody = response.errorBody()?.string()
                                if (errorBody != null && errorBody.contains("error")) {
                                    // Pulls the message from a JSON "error" string field. For
                                    // example, {"error": "PIN bloqueado"} yields PIN bloqueado. If
                                    // there is no match, no body, or the body can't be read, the
                                    // default text is used.
                                    val regex = Regex("\"error\"\\s*:\\s*\"([^\"]+)\"")
                                    val match = regex.find(errorBody)
                                    match?.groupValues?.get(1) ?: "Credenciales incorrectas"
                                } else {
                                    "Credenciales incorrectas"
                                }
                            } catch (e: Exception) {
                                "Credenciales incorrectas"
                            }
                        }
                        403 -> "Usuario inactivo o suspendido"
                        404 -> "Código no encontrado"
                        400 -> "PIN inválido"
                        409 -> "Código duplicado, contacte al administrador"
                        else -> "Error del servidor ($statusCode)"
                    }
                    _state.value = LoginState.Error(errMsg)
                }
            } catch (e: Exception) {
                // Offline fallback: with no connection (an IOException), accept the PIN if it
                // matches the locally saved one; any other failure is shown as an error.
                val cachedPin = tokenStore.getPin()
                // The saved PIN is the one stored after an earlier successful online login. This
                // offline path goes straight to Success and never reaches RequirePassword or
                // SelectCobro.
                if (e is IOException && cachedPin != null && cachedPin == pinCode) {
                    _state.value = LoginState.Success
                } else {
                    _state.value = LoginState.Error("No se pudo conectar y no hay código guardado")
                }
            }
        }
    }

    /**
     * Saves the cobro the user picked from a SelectCobro state and finishes the login.
     */
    fun selectCobro(cobro: CobroSimpleDto) {
        viewModelScope.launch {
            tokenStore.saveCobroInfo(cobro.id, cobro.nombre_cobro)
            _state.value = LoginState.Success
        }
    }

    /**
     * Only an Error is cleared. Loading, RequirePassword, SelectCobro and Success are left as they
     * are.
     */
    fun resetError() {
        if (_state.value is LoginState.Error) {
            _state.value = LoginState.Idle
        }
    }
    
    fun setError(msg: String) {
        _state.value = LoginState.Error(msg)
    }

    /**
     * Also empties the PIN and password, so the next login starts without a password and with an
     * empty keypad.
     */
    fun resetState() {
        _state.value = LoginState.Idle
        _pin.value = ""
        _password.value = ""
    }

    /**
     * Sends a PANIC alert using the sid saved by a successful online login. With no stored sid it
     * reports false without calling the API. A thrown exception also reports false. onResult runs
     * inside the viewModelScope coroutine.
     */
    fun sendPanicAlert(lat: Double?, lng: Double?, onResult: (Boolean) -> Unit) {
        viewModelScope.launch {
            try {
                val sid = tokenStore.getSid()
                if (sid.isNullOrEmpty()) {
                    onResult(false)
                    return@launch
                }
                val response = ApiService.api.sendAlert(
                    sid = sid,
                    lat = lat,
                    lng = lng,
                    type = "PANIC"
                )
                onResult(response.isSuccessful)
            } catch (e: Exception) {
                e.printStackTrace()
                onResult(false)
            }
        }
    }
}
