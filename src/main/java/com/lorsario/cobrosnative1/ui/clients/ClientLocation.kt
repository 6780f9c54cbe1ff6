package com.lorsario.cobrosnative1.ui.clients

import android.Manifest
import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import androidx.core.content.ContextCompat
import androidx.core.location.LocationListenerCompat
import androidx.core.location.LocationManagerCompat
import androidx.core.location.LocationRequestCompat

// Longest wait for a precise fix before the best one so far is reported.
private const val PRECISE_TIMEOUT_MS = 20_000L
internal const val PRECISE_ACCURACY_M = 20f

private fun hasLocationPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED

private fun enabledProviders(lm: LocationManager): List<String> =
    lm.getProviders(true).filter { it != LocationManager.PASSIVE_PROVIDER }

/**
 * Reports the newest last known fix of the enabled providers, or else asks for a fresh one.
 * Without permission, provider or fix the callback gets nulls. Runs the callback on the main thread.
 */
@SuppressLint("MissingPermission")
fun getCurrentLocation(context: Context, onResult: (Double?, Double?) -> Unit) {
    if (!hasLocationPermission(context)) {
        onResult(null, null)
        return
    }
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers = enabledProviders(lm)
    val last = providers.mapNotNull { lm.getLastKnownLocation(it) }.maxByOrNull { it.time }
    if (last != null) {
        onResult(last.latitude, last.longitude)
        return
    }
    val provider = providers.firstOrNull { it == LocationManager.GPS_PROVIDER } ?: providers.firstOrNull()
    if (provider == null) {
        onResult(null, null)
        return
    }
    LocationManagerCompat.getCurrentLocation(lm, provider, CancellationSignal(), ContextCompat.getMainExecutor(context)) { loc ->
        onResult(loc?.latitude, loc?.longitude)
    }
}

/**
 * Listens to the enabled providers and reports the most accurate fix (lat, lng, accuracy in m):
 * at once when one is within 20 m, else when the wait ends. Nulls when nothing came.
 */
@SuppressLint("MissingPermission")
fun getPreciseLocation(context: Context, onResult: (Double?, Double?, Float?) -> Unit) {
    if (!hasLocationPermission(context)) {
        onResult(null, null, null)
        return
    }
    val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    val providers = enabledProviders(lm)
    if (providers.isEmpty()) {
        onResult(null, null, null)
        return
    }
    val handler = Handler(Looper.getMainLooper())
    var best: Location? = null
    var done = false
    lateinit var listener: LocationListenerCompat
    val finish = {
        if (!done) {
            done = true
            handler.removeCallbacksAndMessages(null)
            LocationManagerCompat.removeUpdates(lm, listener)
            onResult(best?.latitude, best?.longitude, best?.accuracy)
        }
    }
    listener = LocationListenerCompat { loc ->
        val current = best
        if (current == null || loc.accuracy < current.accuracy) best = loc
        if (loc.accuracy <= PRECISE_ACCURACY_M) finish()
    }
    val request = LocationRequestCompat.Builder(1000L)
        .setQuality(LocationRequestCompat.QUALITY_HIGH_ACCURACY)
        .build()
    providers.forEach { LocationManagerCompat.requestLocationUpdates(lm, it, request, listener, Looper.getMainLooper()) }
    handler.postDelayed({ finish() }, PRECISE_TIMEOUT_MS)
}

/** Distance in meters between two points (WGS84). */
fun calculateDistance(lat1: Double, lng1: Double, lat2: Double, lng2: Double): Double {
    val result = FloatArray(1)
    Location.distanceBetween(lat1, lng1, lat2, lng2, result)
    return result[0].toDouble()
}
