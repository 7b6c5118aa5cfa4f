/*
 * Runs the jobs that AndroidMessageActions queues: each job runs AndroidMessageActions.run on its
 * own thread with a Request, and asks for a retry when run returns true. When the system stops a
 * job, its Request reads stopped and the connection it holds is disconnected.
 */
package com.lanrato.messaging

import android.app.job.JobParameters
import android.app.job.JobService
import java.net.HttpURLConnection
import java.util.concurrent.ConcurrentHashMap

class AndroidMessageActionService : JobService() {
    private val requests = ConcurrentHashMap<Int, Request>()

    /**
     * One job's view of its run: stopped once the system stops the job, and the connection that is
     * open meanwhile.
     */
    class Request {
        @Volatile
        var stopped = false
            private set
        private var connection: HttpURLConnection? = null

        /**
         * False once stopped, so a stopped job opens nothing.
         */
        @Synchronized
        fun attach(connection: HttpURLConnection): Boolean {
            if (stopped) return false
            this.connection = connection
            return true
        }

        @Synchronized
        fun detach(connection: HttpURLConnection) {
            if (this.connection === connection) this.connection = null
            connection.disconnect()
        }

        @Synchronized
        fun stop() {
            stopped = true
            connection?.disconnect()
        }
    }

    override fun onStartJob(params: JobParameters): Boolean {
        val request = Request()
        requests[params.jobId] = request
        Thread({
            val retry = AndroidMessageActions.run(applicationContext, params.extras, request)
            if (requests.remove(params.jobId, request) && !request.stopped) jobFinished(params, retry)
        }, "CoreFlow message action").start()
        return true
    }

    /**
     * A stopped action is not applied, so the system runs it again.
     */
    override fun onStopJob(params: JobParameters): Boolean {
        requests.remove(params.jobId)?.stop()
        return true
    }
}
