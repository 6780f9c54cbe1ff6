/*
 * Stores one record per HTTP call in the local database through ApiLogDao. init must run first to
 * keep the application context and the dao. Until then, or after reset, log still builds the
 * record, but the network type is "Unknown" and nothing is written. log reads the network type on
 * the calling thread, then inserts on Dispatchers.IO without waiting, so callers such as the
 * interceptor are not held up by the database.
 */
package com.lorsario.cobrosnative1.data.remote

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import androidx.annotation.VisibleForTesting

import com.lorsario.cobrosnative1.data.local.dao.ApiLogDao
import com.lorsario.cobrosnative1.data.local.entity.ApiLogEntity

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

object NetworkLogger {
    private var context: Context? = null
    private var dao: ApiLogDao? = null
    private val scope = CoroutineScope(Dispatchers.IO)

    fun init(context: Context, dao: ApiLogDao) {
        // Only the application context is kept, so this long-lived object holds no Activity.
        this.context = context.applicationContext
        this.dao = dao
    }

    /** Forgets the context and dao, as before init (tests). */
    @VisibleForTesting
    fun reset() {
        context = null
        dao = null
    }

    fun log(
        url: String,
        method: String,
        status: Int,
        durationMs: Long,
        reqBody: String?,
        resBody: String?,
        headers: String?,
        error: String?
    ) {
        val networkType = getNetworkType()
        val log = ApiLogEntity(
            url = url,
            method = method,
            status = status,
            durationMs = durationMs,
            requestBody = reqBody,
            responseBody = resBody,
            headers = headers,
            error = error,
            networkType = networkType
        )
        
        scope.launch {
            dao?.insert(log)
        }
    }

    @Suppress("DEPRECATION")
    private fun getNetworkType(): String {
        val connectivityManager = context?.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
            ?: return "Unknown"
        
        // No active network yields "No Network"; a missing context or missing capabilities yield
        // "Unknown".
        val network = connectivityManager.activeNetwork ?: return "No Network"
        val capabilities = connectivityManager.getNetworkCapabilities(network) ?: return "Unknown"

        val type = when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WiFi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "Cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "Ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "VPN"
            else -> "Other"
        }

        // When the capabilities list both Wi-Fi and VPN, the result is "WiFi + VPN"; VPN alone
        // gives plain "VPN".
        val hasVpn = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
        return if (hasVpn && type != "VPN") "$type + VPN" else type
    }
}
