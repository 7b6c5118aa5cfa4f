/*
 * Runs every store operation on one background thread and posts the results back to the main
 * looper. There, it publishes the ready release through LiveData and invokes the caller's
 * callback. check throttles itself with nextCheck, lastCheck and busy. Those fields are written on
 * the main looper after work finishes, and busy is also set by check's caller, so check should
 * come from the main thread. Failures are logged and turned into null or false, never rethrown.
 */
package com.lanrato.messaging

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData

import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

class AndroidUiUpdates private constructor(context: Context) {
    companion object {
        private const val TAG = "CoreFlowAndroidUi"
        private const val CHECK_INTERVAL = 15L * 60L * 1000L
        private const val RETRY_INTERVAL = 1L * 60L * 1000L
        /**
         * One instance is kept per process, built from the first caller's application context.
         */
        private var instance: AndroidUiUpdates? = null
        fun from(context: Context): AndroidUiUpdates =
            instance ?: AndroidUiUpdates(context.applicationContext).also { instance = it }
    }

    private val store = AndroidUiUpdateStore(context)
    /**
     * A single thread runs store calls strictly in submission order.
     */
    private val worker: ExecutorService = Executors.newSingleThreadExecutor { Thread(it, "CoreFlow Android UI updates") }
    private val main = Handler(Looper.getMainLooper())
    private val ready = MutableLiveData<AndroidUiRelease?>()
    private var nextCheck = 0L
    /**
     * Starting one full interval back makes the first foreground call count as recovering.
     */
    private var lastCheck = -CHECK_INTERVAL
    private var busy = false

    val release: LiveData<AndroidUiRelease?> get() = ready

    fun open(onOpened: (AndroidUiSession?) -> Unit) {
        worker.execute {
            val opened = runCatching { store.openSession() }
                .onFailure(::logFailure)
                .getOrNull()
            val loaded = store.ready
            main.post {
                ready.value = loaded
                onOpened(opened)
            }
        }
    }

    fun check(online: Boolean, reconnected: Boolean = false, foreground: Boolean = false) {
        val now = SystemClock.elapsedRealtime()
        // A foreground call may run early once a minute has passed. For example, after a success
        // at t=0, nextCheck is 900000, but a foreground call at t=70000 still runs.
        val recovering = foreground && now - lastCheck >= RETRY_INTERVAL
        if (!online || busy || (now < nextCheck && !reconnected && !recovering)) return
        busy = true
        worker.execute {
            val failure = runCatching { store.check() }
                .onFailure(::logFailure)
                .exceptionOrNull()
            val loaded = store.ready
            main.post {
                busy = false
                val completed = SystemClock.elapsedRealtime()
                lastCheck = completed
                // A failed check retries after one minute instead of fifteen.
                nextCheck = completed + if (failure == null) CHECK_INTERVAL else RETRY_INTERVAL
                ready.value = loaded
            }
        }
    }

    fun activate(release: AndroidUiRelease, onActivated: (Boolean) -> Unit) {
        worker.execute {
            val activated = runCatching { store.activate(release) }
                .onFailure(::logFailure)
                .getOrDefault(false)
            val loaded = store.ready
            main.post {
                // When activation fails and nothing is ready, nextCheck is cleared so that a new
                // release can be fetched.
                if (!activated && loaded == null) {
                    // Let the next check run immediately.
                    nextCheck = 0L
                }
                ready.value = loaded
                onActivated(activated)
            }
        }
    }

    fun confirm(release: AndroidUiRelease) {
        worker.execute {
            // There is no callback here. The outcome is only logged, and only on success.
            val committed = runCatching { store.confirm(release) }.onFailure(::logFailure).getOrDefault(false)
            if (committed) Log.i(TAG, "Activated Android interface ${release.sequence}")
        }
    }

    fun rollBack(release: AndroidUiRelease, onRolledBack: (Boolean) -> Unit) {
        worker.execute {
            val restored = runCatching { store.rollBack(release) }.onFailure(::logFailure).getOrDefault(false)
            main.post { onRolledBack(restored) }
        }
    }

    private fun logFailure(error: Throwable) {
        Log.w(TAG, "Could not process UI release", error)
    }
}
