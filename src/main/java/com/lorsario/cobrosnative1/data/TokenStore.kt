/*
 * Keeps the app's session and settings values (sid, pin, cobro data, a cached password, sync
 * marks, currency, route order) in one Preferences DataStore file. Every TokenStore and the
 * Context.dataStore extension reach that file through dataStoreOf, which opens the store once per
 * process. Save methods write through edit. One-shot getters read the current snapshot with
 * data.first(). Flow getters map data, so collectors see each later change. A missing key reads
 * back as null or as a fixed default such as 0L or 0.0.
 */
package com.lorsario.cobrosnative1.data

import android.content.Context
import androidx.annotation.VisibleForTesting
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.datastore.preferences.preferencesDataStoreFile
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

// The app's one preferences store, shared by every TokenStore.
internal val Context.dataStore: DataStore<Preferences>
    get() = TokenStore.dataStoreOf(this)

/**
 * Holds no state of its own beyond the context, so any number of instances can exist; all of them
 * read and write the same shared store.
 */
class TokenStore(val context: Context) {

    companion object {
        internal val keySid = stringPreferencesKey("sid")
        internal val keyPin = stringPreferencesKey("pin")
        internal val keyLastCaja = stringPreferencesKey("last_caja")
        internal val keyCobroId = stringPreferencesKey("cobro_id")
        internal val keyCobroNombre = stringPreferencesKey("cobro_nombre")
        internal val keyUltimaLiquidada = stringPreferencesKey("ultima_liquidada")
        internal val keyCobroDetalle = stringPreferencesKey("cobro_detalle")
        internal val keyCobroDetalleTimestamp = longPreferencesKey("cobro_detalle_timestamp")
        internal val keyCobroBloquearFechas = booleanPreferencesKey("cobro_bloquear_fechas_ventas")
        internal val keyUserName = stringPreferencesKey("user_name")
        internal val keyCurrencySymbol = stringPreferencesKey("currency_symbol")
        internal val keyCurrencyCode = stringPreferencesKey("currency_code")
        internal val keyLastSync = longPreferencesKey("last_sync_timestamp")
        internal val keyETag = stringPreferencesKey("etag_sync_data")
        internal val keyLastPasswordAuth = longPreferencesKey("last_password_auth")
        internal val keyCachedPassword = stringPreferencesKey("cached_password")
        internal val keyManualRouteOrder = stringPreferencesKey("manual_route_order")

        /**
         * Volatile lets the unlocked first check in dataStoreOf see a store published by another
         * thread.
         */
        @Volatile private var store: DataStore<Preferences>? = null
        /**
         * Written only under the lock and kept only so resetForTests can cancel the scope the
         * current store runs in.
         */
        private var storeScope: CoroutineScope? = null

        /**
         * Double-checked locking. The unlocked read skips the lock once the store exists. The
         * second check inside synchronized stops two racing first callers from each creating a
         * DataStore on the same file, which DataStore does not allow.
         */
        internal fun dataStoreOf(context: Context): DataStore<Preferences> =
            store ?: synchronized(this) {
                store ?: CoroutineScope(Dispatchers.IO + SupervisorJob()).let { scope ->
                    storeScope = scope
                    // The store's work runs in this IO scope; SupervisorJob keeps one failed child
                    // from cancelling the whole scope.
                    PreferenceDataStoreFactory.create(scope = scope) {
                        // Uses applicationContext so the process-wide store never keeps alive
                        // whatever context the first caller passed.
                        context.applicationContext.preferencesDataStoreFile("cobros_prefs")
                    }.also { store = it }
                }
            }

        /** Drops the shared store so the next access opens it again (tests). */
        @VisibleForTesting
        fun resetForTests() = synchronized(this) {
            // Cancelling the old scope ends the old store before the reference is dropped, so the
            // next dataStoreOf call can open a fresh store on the same file.
            storeScope?.cancel()
            storeScope = null
            store = null
        }
    }

    // These wrappers are built when the TokenStore is constructed. Each takes
    // context.dataStore.data, so creating any TokenStore already runs dataStoreOf.
    @JvmField val currencySymbolFlow: Flow<String> = TokenStoreCurrencySymbolFlow(context.dataStore.data)
    @JvmField val currencyCodeFlow: Flow<String> = TokenStoreCurrencyCodeFlow(context.dataStore.data)
    @JvmField val lastSyncFlow: Flow<Long> = LastSyncFlow(context.dataStore.data)
    @JvmField val cobroBloquearFechasVentasFlow: Flow<Boolean> = CobroBloquearFechasVentasMap(context.dataStore.data)
    @JvmField val lastCajaFlow: Flow<Double> = TokenStoreLastCajaFlow(context.dataStore.data)
    @JvmField val cobroIdFlow: Flow<Int> = CobroIdFlowMap(context.dataStore.data)
    @JvmField val cobroNameFlow: Flow<String?> = CobroNameMap(context.dataStore.data)
    @JvmField val cobroDetalleFlow: Flow<String?> = CobroDetalleMap(context.dataStore.data)
    @JvmField val cobroDetalleTimestampFlow: Flow<Long> = CobroDetalleTimestampMap(context.dataStore.data)
    @JvmField val ultimaLiquidadaFlow: Flow<String?> = UltimaLiquidadaFlow(context.dataStore.data)

    // The timestamp and password go into one edit, so they are committed together and a reader
    // never sees one without the other.
    suspend fun savePasswordAuth(password: String) {
        context.dataStore.edit { prefs ->
            prefs[keyLastPasswordAuth] = System.currentTimeMillis()
            prefs[keyCachedPassword] = password
        }
    }

    // Returns 0L when nothing was saved or after clearCachedPassword, so now minus this value
    // becomes the full epoch time.
    suspend fun getLastPasswordAuthTime(): Long {
        return context.dataStore.data.map { it[keyLastPasswordAuth] ?: 0L }.first()
    }

    suspend fun getCachedPassword(): String? {
        return context.dataStore.data.map { it[keyCachedPassword] }.first()
    }

    // Removes only the two password keys in one transaction and leaves every other key, unlike
    // clearAll.
    suspend fun clearCachedPassword() {
        context.dataStore.edit { prefs ->
            prefs.remove(keyLastPasswordAuth)
            prefs.remove(keyCachedPassword)
        }
    }

    suspend fun saveSid(sid: String) { context.dataStore.edit { it[keySid] = sid } }

    // The edit body is supplied by SaveCobroInfo, applied to the mutable preferences inside this
    // transaction.
    suspend fun saveCobroInfo(id: Int, nombre: String?) { context.dataStore.edit { SaveCobroInfo(id, nombre)(it) } }

    // The id is stored as text, so a missing value or non-numeric text such as "abc" gives null
    // here.
    suspend fun getCobroId(): Int? = context.dataStore.data.map { it[keyCobroId]?.toIntOrNull() }.first()
    // Emits Int? with null for absent or unparsable ids, while the cobroIdFlow field is typed as a
    // non-null Int.
    fun getCobroIdFlow(): kotlinx.coroutines.flow.Flow<Int?> = context.dataStore.data.map { it[keyCobroId]?.toIntOrNull() }
    fun getCobroNameFlow(): kotlinx.coroutines.flow.Flow<String?> = context.dataStore.data.map { it[keyCobroNombre] }

    suspend fun saveUltimaLiquidada(value: String) { context.dataStore.edit { it[keyUltimaLiquidada] = value } }
    fun getUltimaLiquidadaFlow(): kotlinx.coroutines.flow.Flow<String?> = context.dataStore.data.map { it[keyUltimaLiquidada] }

    // The JSON and its timestamp are written in one edit, so the timestamp always marks when this
    // detalle was stored.
    suspend fun saveCobroDetalle(json: String) {
        context.dataStore.edit {
            it[keyCobroDetalle] = json
            it[keyCobroDetalleTimestamp] = System.currentTimeMillis()
        }
    }
    fun getCobroDetalleFlow(): kotlinx.coroutines.flow.Flow<String?> = context.dataStore.data.map { it[keyCobroDetalle] }
    fun getCobroDetalleTimestampFlow(): kotlinx.coroutines.flow.Flow<Long?> = context.dataStore.data.map { it[keyCobroDetalleTimestamp] }

    suspend fun saveCobroBloquearFechasVentas(flag: Boolean) { context.dataStore.edit { it[keyCobroBloquearFechas] = flag } }
    fun getCobroBloquearFechasVentasFlow(): kotlinx.coroutines.flow.Flow<Boolean?> = context.dataStore.data.map { it[keyCobroBloquearFechas] }

    // --- Persistencia de última caja ---
    suspend fun saveLastCaja(amount: Double) { context.dataStore.edit { it[keyLastCaja] = amount.toString() } }
    // Stored as Double.toString text, so 1500.5 is saved as "1500.5" and parsed back to 1500.5. A
    // missing or unparsable value reads as 0.0, so it cannot be told apart from a saved zero.
    suspend fun getLastCaja(): Double = context.dataStore.data.map { it[keyLastCaja]?.toDoubleOrNull() ?: 0.0 }.first()
    fun getLastCajaFlow(): kotlinx.coroutines.flow.Flow<Double> = context.dataStore.data.map { it[keyLastCaja]?.toDoubleOrNull() ?: 0.0 }

    suspend fun getSid(): String? = context.dataStore.data.map { it[keySid] }.first()

    suspend fun saveUserName(name: String) { context.dataStore.edit { it[keyUserName] = name } }
    suspend fun getUserName(): String? = context.dataStore.data.map { it[keyUserName] }.first()
    fun getUserNameFlow(): kotlinx.coroutines.flow.Flow<String?> = context.dataStore.data.map { it[keyUserName] }

    suspend fun savePin(pin: String) { context.dataStore.edit { it[keyPin] = pin } }
    suspend fun getPin(): String? = context.dataStore.data.map { it[keyPin] }.first()

    // --- Currency ---
    suspend fun saveCurrencySymbol(symbol: String) { context.dataStore.edit { it[keyCurrencySymbol] = symbol } }
    fun getCurrencySymbolFlow(): kotlinx.coroutines.flow.Flow<String?> = context.dataStore.data.map { it[keyCurrencySymbol] }
    
    suspend fun saveCurrencyCode(code: String) { context.dataStore.edit { it[keyCurrencyCode] = code } }
    fun getCurrencyCodeFlow(): kotlinx.coroutines.flow.Flow<String?> = context.dataStore.data.map { it[keyCurrencyCode] }

    suspend fun saveLastSync(timestamp: Long) { context.dataStore.edit { it[keyLastSync] = timestamp } }
    // Returns 0L when no sync was ever saved, while getLastSyncFlow emits null in that case.
    suspend fun getLastSync(): Long = context.dataStore.data.map { it[keyLastSync] ?: 0L }.first()
    fun getLastSyncFlow(): kotlinx.coroutines.flow.Flow<Long?> = context.dataStore.data.map { it[keyLastSync] }

    suspend fun saveETag(etag: String) { context.dataStore.edit { it[keyETag] = etag } }
    // Returns null until saveETag has been called, or after clearAll.
    suspend fun getETag(): String? = context.dataStore.data.map { it[keyETag] }.first()

    // Wipes every key in the shared file, including sid, pin, cached password and route order, for
    // all TokenStore instances at once.
    suspend fun clearAll() { context.dataStore.edit { it.clear() } }

    // Stores the string as given, with no parsing or validation.
    suspend fun saveManualRouteOrder(json: String) { context.dataStore.edit { it[keyManualRouteOrder] = json } }
    suspend fun getManualRouteOrder(): String? = context.dataStore.data.map { it[keyManualRouteOrder] }.first()
}
