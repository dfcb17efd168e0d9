/*
 * Publishes the device position as a GpsState flow, filled by a one-shot fused-location lookup or
 * by manual coordinates. Every action replaces the whole state, so no field from an earlier result
 * lingers. Callers must already hold location permission, because the check is suppressed here.
 */
package com.taldavo.ui.addplant

import android.annotation.SuppressLint
import android.content.Context
import android.location.Location
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.android.gms.location.CurrentLocationRequest
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationServices
import com.google.android.gms.location.Priority
import dagger.hilt.android.qualifiers.ApplicationContext
import dagger.hilt.android.lifecycle.HiltViewModel
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.resume

@HiltViewModel
class GpsViewModel @Inject constructor(
    @ApplicationContext private val context: Context,
) : ViewModel() {

    /**
     * Built from the application context, so the ViewModel keeps no reference to a screen.
     */
    private val fusedClient: FusedLocationProviderClient =
        LocationServices.getFusedLocationProviderClient(context)

    /**
     * Kept private so only this ViewModel writes the state, while gpsState gives a read-only view.
     */
    private val _gpsState = MutableStateFlow(GpsState())
    val gpsState: StateFlow<GpsState> = _gpsState.asStateFlow()

    @SuppressLint("MissingPermission")
    fun requestLocation() {
        // A fresh loading state also drops old coordinates and errors, so no stale fix shows while
        // waiting.
        _gpsState.value = GpsState(isLoading = true)

        // Waits up to 15 seconds and accepts no cached fix, since the maximum update age is 0.
        val request = CurrentLocationRequest.Builder()
            .setDurationMillis(15_000)
            .setMaxUpdateAgeMillis(0)
            .setPriority(Priority.PRIORITY_HIGH_ACCURACY)
            .build()

        // Runs in viewModelScope, so it is cancelled when the ViewModel is cleared; with
        // overlapping calls, the last one to finish decides the state.
        viewModelScope.launch {
            try {
                // A failed lookup resumes with null instead of throwing
                val location = suspendCancellableCoroutine<Location?> { cont ->
                    fusedClient.getCurrentLocation(request, null)
                        .addOnSuccessListener { cont.resume(it) }
                        .addOnFailureListener { cont.resume(null) }
                }
                if (location != null) {
                    _gpsState.value = GpsState(
                        lat = location.latitude,
                        lng = location.longitude,
                        accuracy = location.accuracy,
                        isLoading = false,
                    )
                } else {
                    // No fix within the duration ends loading with a fixed error message.
                    _gpsState.value = GpsState(isLoading = false, error = "Не удалось получить координаты")
                }
            } catch (e: Exception) {
                // Exceptions thrown by the lookup call itself land here, with fixed text when the
                // message is null.
                _gpsState.value = GpsState(isLoading = false, error = e.message ?: "Ошибка GPS")
            }
        }
    }

    /**
     * Leaves accuracy null, and a lookup still in flight can later overwrite these coordinates.
     */
    fun setManualLocation(lat: Double, lng: Double) {
        _gpsState.value = GpsState(lat = lat, lng = lng)
    }

    /**
     * Returns to the initial empty state, though a pending lookup may still write its result.
     */
    fun clearLocation() {
        _gpsState.value = GpsState()
    }
}
