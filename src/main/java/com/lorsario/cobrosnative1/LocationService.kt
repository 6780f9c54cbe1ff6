/*
 * Starts location reporting on each start command, once location permission is confirmed; without
 * permission it stops itself. For each enabled provider (GPS, then network), the last known fix is
 * reported first and the shared listener is then registered. Every fix, whether cached or live,
 * goes through report, which launches a send on the IO scope. onDestroy unregisters the listener
 * before cancelling that scope.
 */
package com.lorsario.cobrosnative1

import android.Manifest
import android.app.Service
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.IBinder
import android.os.Looper
import androidx.core.content.ContextCompat
import com.lorsario.cobrosnative1.data.ClientsRepository
import com.lorsario.cobrosnative1.data.TokenStore
import com.lorsario.cobrosnative1.data.local.AppDatabase
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Reports the collector's position while the app runs: the last known fix at start and every
 * update of the platform's location service go to the server through ClientsRepository.sendLocation.
 */
class LocationService : Service() {

    /**
     * SupervisorJob keeps one failed send from cancelling the scope and every later report.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val listener = LocationListener { location -> report(location) }
    /**
     * Lazy, because the service context is only usable after attachment, not at construction.
     */
    private val locationManager by lazy { getSystemService(LOCATION_SERVICE) as LocationManager }
    private val repository by lazy { ClientsRepository(TokenStore(applicationContext), AppDatabase.getDatabase(applicationContext)) }

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val granted = ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
            ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED
        if (!granted) {
            stopSelf()
            return START_NOT_STICKY
        }
        // Clears earlier registrations so a repeated start command registers the listener only on
        // the providers enabled now.
        locationManager.removeUpdates(listener)
        for (provider in listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)) {
            if (!locationManager.isProviderEnabled(provider)) continue
            locationManager.getLastKnownLocation(provider)?.let { report(it) }
            locationManager.requestLocationUpdates(provider, UPDATE_INTERVAL_MS, UPDATE_DISTANCE_M, listener, Looper.getMainLooper())
        }
        // The system may recreate the service and call this again with a null intent, which is
        // unused here.
        return START_STICKY
    }

    private fun report(location: Location) {
        // Each fix gets its own coroutine on a multi-threaded dispatcher, so sends can finish out
        // of order.
        scope.launch { repository.sendLocation(location.latitude, location.longitude) }
    }

    override fun onDestroy() {
        locationManager.removeUpdates(listener)
        scope.cancel()
        super.onDestroy()
    }

    private companion object {
        const val UPDATE_INTERVAL_MS = 60_000L
        const val UPDATE_DISTANCE_M = 20f
    }
}
