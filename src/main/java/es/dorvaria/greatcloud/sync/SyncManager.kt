/*
 * Schedules MediaSyncWorker through WorkManager under two unique names: one for a job that repeats
 * every 6 hours and one for an immediate single run. Both requests get the same network
 * constraint, which is unmetered when wifiOnly is true and any connection otherwise.
 * cancelPeriodic stops only the repeating job, so a queued one-shot run still goes ahead.
 */
package es.dorvaria.greatcloud.sync

import android.content.Context
import androidx.work.Constraints
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import java.util.concurrent.TimeUnit

/**
 * Programa la sincronización periódica con WorkManager, cada 6 horas.
 */
object SyncManager {

    /**
     * Unique names make WorkManager treat repeated calls as the same work rather than piling up
     * duplicates.
     */
    private const val PERIODIC = "greatcloud_periodic_sync"
    private const val ONESHOT = "greatcloud_now_sync"

    /** Activa o reprograma la sincronización periódica. */
    fun schedulePeriodic(context: Context, wifiOnly: Boolean) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()
        val request = PeriodicWorkRequestBuilder<MediaSyncWorker>(6, TimeUnit.HOURS)
            .setConstraints(constraints)
            .build()
        // With UPDATE, calling this again with a different wifiOnly changes the existing periodic
        // job in place instead of adding a second one.
        WorkManager.getInstance(context).enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.UPDATE,
            request,
        )
    }

    /** Lanza una sincronización única e inmediata. */
    fun syncNow(context: Context, wifiOnly: Boolean) {
        val constraints = Constraints.Builder()
            .setRequiredNetworkType(if (wifiOnly) NetworkType.UNMETERED else NetworkType.CONNECTED)
            .build()
        val request = OneTimeWorkRequestBuilder<MediaSyncWorker>()
            .setConstraints(constraints)
            .build()
        // With KEEP, a new request is ignored while a one-shot run is still pending or running, so
        // repeated taps do not stack runs, and that call's wifiOnly is discarded.
        WorkManager.getInstance(context).enqueueUniqueWork(ONESHOT, ExistingWorkPolicy.KEEP, request)
    }

    /** Detiene la sincronización en segundo plano. */
    fun cancelPeriodic(context: Context) {
        WorkManager.getInstance(context).cancelUniqueWork(PERIODIC)
    }
}
