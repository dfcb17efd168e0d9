// Stand-in for Google Play services location, which can't be had here: only the members the app
// calls. A fix is asked of Android's own LocationManager, so a location given to the device (or to
// Robolectric's shadow LocationManager) reaches the app.
package com.google.android.gms.location

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task

object LocationServices {
    @JvmStatic
    fun getFusedLocationProviderClient(context: Context): FusedLocationProviderClient =
        FusedLocationProviderClient(context.applicationContext)
}

/**
 * Only high accuracy is defined here, with Play services' value of 100; the library also has
 * balanced, low-power and passive priorities.
 */
object Priority {
    const val PRIORITY_HIGH_ACCURACY = 100
}

class CurrentLocationRequest private constructor(
    val durationMillis: Long,
    val maxUpdateAgeMillis: Long,
    val priority: Int,
) {
    class Builder {
        private var durationMillis = Long.MAX_VALUE
        private var maxUpdateAgeMillis = 60_000L
        private var priority = Priority.PRIORITY_HIGH_ACCURACY

        fun setDurationMillis(millis: Long) = apply { durationMillis = millis }
        fun setMaxUpdateAgeMillis(millis: Long) = apply { maxUpdateAgeMillis = millis }
        fun setPriority(priority: Int) = apply { this.priority = priority }
        fun build() = CurrentLocationRequest(durationMillis, maxUpdateAgeMillis, priority)
    }
}

class FusedLocationProviderClient internal constructor(private val context: Context) {

    /**
     * Succeeds with the next fix of the GPS provider (the network provider for a lower priority),
     * or with null when none comes within the request's duration; fails when the system refuses,
     * e.g. without the location permission. A fresh fix is always asked for, as a max update age
     * of 0 means; the cancellation token is not supported.
     */
    @SuppressLint("MissingPermission")
    fun getCurrentLocation(request: CurrentLocationRequest, cancellationToken: Any?): Task<Location?> {
        val task = Task<Location?>()
        val provider = if (request.priority == Priority.PRIORITY_HIGH_ACCURACY) LocationManager.GPS_PROVIDER
                       else LocationManager.NETWORK_PROVIDER
        val handler = Handler(Looper.getMainLooper())
        val signal = CancellationSignal()
        val timeout = Runnable { signal.cancel(); task.complete(null) }
        try {
            context.getSystemService(LocationManager::class.java)!!
                .getCurrentLocation(provider, signal, context.mainExecutor) { location ->
                    handler.removeCallbacks(timeout)
                    task.complete(location)
                }
            handler.postDelayed(timeout, request.durationMillis)
        } catch (e: Exception) {
            task.fail(e)
        }
        return task
    }
}
