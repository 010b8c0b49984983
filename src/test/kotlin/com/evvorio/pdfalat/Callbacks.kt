package com.evvorio.pdfalat

import android.os.Looper
import org.robolectric.Shadows.shadowOf

// Starts a job with a (result, error) callback and idles the main looper, where the job's
// background thread posts, until the callback has run.
fun <T> awaitCallback(start: ((T?, String?) -> Unit) -> Unit): Pair<T?, String?> {
    var outcome: Pair<T?, String?>? = null
    start { result, error -> outcome = result to error }
    val end = System.currentTimeMillis() + 60_000
    while (outcome == null && System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    return outcome ?: error("callback did not run")
}
