/*
 * Enqueues one named periodic WorkManager job, whose worker redraws every placed HomeWidget, so
 * widgets refresh without the app running.
 */
package cc.miledor.oboeru_app.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import java.util.concurrent.TimeUnit

/**
 * Keeps one periodic job that updates every placed HomeWidget; KEEP leaves a scheduled job alone.
 */
object HomeWidgetUpdateScheduler {
    const val WORK_NAME = "home_widget_update"

    fun schedule(context: Context) {
        // Runs every 30 minutes; WorkManager won't run periodic work more often than every 15
        // minutes.
        val request = PeriodicWorkRequestBuilder<HomeWidgetUpdateWorker>(30, TimeUnit.MINUTES).build()
        WorkManager.getInstance(context)
            .enqueueUniquePeriodicWork(WORK_NAME, ExistingPeriodicWorkPolicy.KEEP, request)
    }
}

class HomeWidgetUpdateWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {
    override suspend fun doWork(): Result {
        // Returns success once updateAll finishes; an exception from updateAll fails this run
        // instead.
        HomeWidget().updateAll(applicationContext)
        return Result.success()
    }
}
