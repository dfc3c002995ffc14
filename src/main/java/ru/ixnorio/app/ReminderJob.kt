/*
 * Runs the reminder refresh on one background thread per service instance. It reports completion
 * to the job scheduler unless the job was stopped first.
 */
package ru.ixnorio.app

import android.app.job.JobParameters
import android.app.job.JobService
import java.util.concurrent.Executors

class ReminderJob : JobService() {
    @Volatile private var stopped = false
    private val worker = Executors.newSingleThreadExecutor()

    override fun onStartJob(params: JobParameters): Boolean {
        stopped = false
        worker.execute {
            // A failed request asks the scheduler to retry the job.
            var retry = false
            try {
                val api = IxnoRioApi(this)
                val session = api.sessionMarker()
                // Without a session, reminders are cleared, and the finally block still reports
                // completion without a retry.
                if (!api.hasSession()) {
                    ReminderNotifications.clear(this)
                    return@execute
                }
                val reminders = api.reminders()
                // A null marker or a stop during the request skips the refresh.
                if (!stopped && session != null) {
                    ReminderNotifications.refresh(this, reminders, session)
                }
            } catch (_: Exception) {
                retry = true
            } finally {
                if (!stopped) jobFinished(params, retry)
            }
        }
        return true
    }
    /**
     * Returning true asks the scheduler to reschedule, so the worker then skips jobFinished.
     */
    override fun onStopJob(params: JobParameters): Boolean { stopped = true; return true }
    override fun onDestroy() { stopped = true; worker.shutdownNow(); super.onDestroy() }
}
