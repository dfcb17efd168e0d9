// Stand-in for the Task of Google Play services, which can't be had here: a result or a failure
// handed to the listeners, only the members the app calls.
package com.google.android.gms.tasks

fun interface OnSuccessListener<T> {
    fun onSuccess(result: T)
}

fun interface OnFailureListener {
    fun onFailure(e: Exception)
}

class Task<T> {
    private var done = false
    private var result: T? = null
    private var failure: Exception? = null
    private val successListeners = mutableListOf<OnSuccessListener<T>>()
    private val failureListeners = mutableListOf<OnFailureListener>()

    /**
     * Listeners run at once on the calling thread, whether added before or after completion; Play
     * services runs them on the main thread by default.
     */
    fun addOnSuccessListener(listener: OnSuccessListener<T>): Task<T> = apply {
        @Suppress("UNCHECKED_CAST")
        if (!done) successListeners += listener else if (failure == null) listener.onSuccess(result as T)
    }

    fun addOnFailureListener(listener: OnFailureListener): Task<T> = apply {
        if (!done) failureListeners += listener else failure?.let(listener::onFailure)
    }

    internal fun complete(value: T) {
        if (done) return
        done = true
        result = value
        successListeners.forEach { it.onSuccess(value) }
    }

    internal fun fail(e: Exception) {
        if (done) return
        done = true
        failure = e
        failureListeners.forEach { it.onFailure(e) }
    }
}
