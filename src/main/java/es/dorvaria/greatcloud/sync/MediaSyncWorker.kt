/*
 * Backs up device media to the cloud account as a WorkManager coroutine worker. It scans images,
 * videos when the session's video setting is on, and any chosen folders, then asks the repository
 * in batches which client ids already exist and queues only the rest in UploadCenter. Each pending
 * item is copied to a cache file and uploaded with its capture time, and its state moves from
 * QUEUED to UPLOADING and then DONE or FAILED. A foreground notification shows progress
 * throughout. At the end the worker may refresh the recent-photos widget and post a completion
 * notice, and it asks for a retry only when no processed item succeeded.
 */
package es.dorvaria.greatcloud.sync

import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.pm.ServiceInfo
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.glance.appwidget.updateAll
import androidx.work.CoroutineWorker
import androidx.work.ForegroundInfo
import androidx.work.WorkerParameters
import es.dorvaria.greatcloud.R
import es.dorvaria.greatcloud.data.CloudRepository
import es.dorvaria.greatcloud.widget.RecentPhotosWidget
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class MediaSyncWorker(
    context: Context,
    params: WorkerParameters
) : CoroutineWorker(context, params) {

    private val repo = CloudRepository.get(context)

    override suspend fun doWork(): Result {
        // A signed-out user ends the run as success, so WorkManager does not schedule a retry.
        if (!repo.isLoggedIn()) return Result.success()

        val syncVideos = repo.session.syncVideosFlow.first()
        val folders = repo.session.folders()

        val all = buildList {
            addAll(MediaScanner.scanImages(applicationContext))
            if (syncVideos) addAll(MediaScanner.scanVideos(applicationContext))
            if (folders.isNotEmpty()) addAll(MediaScanner.scanFolders(applicationContext, folders))
        }
        if (all.isEmpty()) return Result.success()

        // The worker goes foreground with an indeterminate "preparing" notification before the
        // existence checks run.
        notify(null, 0, 0, preparing = true)

        // Ids are checked 200 per call, and items whose clientId comes back are dropped. For
        // example, 450 scanned items make three calls of 200, 200 and 50.
        val pending = all.chunked(200).flatMap { chunk ->
            val have = repo.existingClientIds(chunk.map { it.clientId })
            chunk.filterNot { it.clientId in have }
        }

        // With nothing new to upload, notifyDone(0, 0) skips the widget refresh but can still post
        // "0 archivos copiados".
        if (pending.isEmpty()) {
            notifyDone(0, 0)
            return Result.success()
        }

        // Every pending item is queued up front, so UploadCenter lists the whole batch before the
        // first upload starts. Ids with the folder prefix are tagged "folder" and all others
        // "auto".
        UploadCenter.enqueue(pending.map {
            UploadTask(
                key = it.clientId,
                name = it.name,
                sizeBytes = it.size,
                isVideo = it.isVideo,
                state = UploadState.QUEUED,
                source = if (it.clientId.startsWith("and:folder:")) "folder" else "auto"
            )
        })

        // One formatter serves the whole run and renders capture times in the device's default
        // time zone.
        val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
        var done = 0
        var failed = 0
        for (item in pending) {
            UploadCenter.setState(item.clientId, UploadState.UPLOADING)
            notify(item, done, pending.size, false)
            // An unreadable item counts as both done and failed, so it weighs in the retry
            // decision like a failed upload.
            val cached = copyToCache(item) ?: run {
                failed++
                done++
                UploadCenter.setState(item.clientId, UploadState.FAILED, "No se pudo leer el archivo")
                continue
            }
            try {
                val takenAt = fmt.format(Date(item.dateTakenMillis))
                val result = repo.uploadFile(cached, item.mimeType, item.clientId, takenAt)
                // A stop by WorkManager comes back as a failed upload; it ends the run instead.
                currentCoroutineContext().ensureActive()
                if (result.isSuccess) {
                    UploadCenter.setState(item.clientId, UploadState.DONE)
                } else {
                    failed++
                    UploadCenter.setState(item.clientId, UploadState.FAILED, result.exceptionOrNull()?.message)
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                failed++
                UploadCenter.setState(item.clientId, UploadState.FAILED, e.message)
            } finally {
                // The cache copy is deleted after every attempt, so only one item's copy exists in
                // the cache at a time.
                cached.delete()
            }
            done++
            notify(item, done, pending.size, false)
        }
        // The success count is done minus failed. For example, 10 done with 3 failed reports 7 ok
        // and returns success, while 5 done with 5 failed returns retry.
        notifyDone(done - failed, failed)
        // Retry only when every processed item failed
        if (failed > 0 && done == failed) return Result.retry()
        return Result.success()
    }

    /**
     * Returns null when the stream cannot be opened or any exception occurs. A blank name falls
     * back to a timestamped name in the "upload" cache folder.
     */
    private fun copyToCache(item: MediaItem): File? = try {
        val dir = File(applicationContext.cacheDir, "upload").apply { mkdirs() }
        val name = item.name.ifBlank { "media_${System.currentTimeMillis()}" }
        val out = File(dir, name)
        applicationContext.contentResolver.openInputStream(item.uri)?.use { input ->
            out.outputStream().use { output -> input.copyTo(output) }
        } ?: return null
        out
    } catch (e: Exception) {
        null
    }

    /**
     * Channel creation applies only on Android O and later and runs on every notification. It
     * returns the manager for posting.
     */
    private fun ensureChannel(): NotificationManager {
        val nm = applicationContext.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(CHANNEL, "Sincronizacion", NotificationManager.IMPORTANCE_LOW).apply {
                description = "Progreso de la copia de seguridad"
            }
            nm.createNotificationChannel(channel)
        }
        return nm
    }

    /**
     * Each call rebuilds the notification and re-applies it through setForeground. Errors from
     * setForeground are swallowed, so uploads continue even if promotion fails.
     */
    private suspend fun notify(current: MediaItem?, done: Int, total: Int, preparing: Boolean) {
        ensureChannel()
        val remaining = (total - done).coerceAtLeast(0)
        val title = if (preparing) "Preparando copia de seguridad" else "Sincronizando con GreatCloud"
        val text = if (preparing) "Buscando archivos nuevos..."
                   else if (current != null) "Subiendo: ${current.name}"
                   else "Subiendo..."
        // The progress bar is indeterminate while preparing or when total is 0. Otherwise it shows
        // done out of total, and the sub-text shows the current item's size.
        val sub = if (preparing || total <= 0) null
                  else "$done de $total  •  quedan $remaining  •  ${humanSize(current?.size ?: 0L)}"
        val builder = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setContentTitle(title)
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setStyle(NotificationCompat.BigTextStyle().bigText("$text\n${sub ?: ""}"))
            .setProgress(if (total > 0) total else 0, done, preparing || total == 0)
        if (sub != null) builder.setSubText(sub)
        val notif = builder.build()
        // On Android Q and later, the foreground work is declared as the data-sync type.
        val info = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ForegroundInfo(NOTIF_ID, notif, ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC)
        } else {
            ForegroundInfo(NOTIF_ID, notif)
        }
        try { setForeground(info) } catch (_: Exception) {}
    }

    private suspend fun notifyDone(ok: Int, failed: Int) {
        if (ok > 0) {
            try { RecentPhotosWidget().updateAll(applicationContext) } catch (_: Exception) {}
        }
        // The backup-notice setting is read here. If reading it throws, the notice is shown.
        val notify = runCatching { repo.session.notifyBackupFlow.first() }.getOrDefault(true)
        if (!notify) return
        val nm = ensureChannel()
        val text = if (failed > 0) "$ok subidos • $failed con error" else "$ok archivos copiados correctamente"
        val notif = NotificationCompat.Builder(applicationContext, CHANNEL)
            .setContentTitle("Copia de seguridad completada")
            .setContentText(text)
            .setSmallIcon(R.mipmap.ic_launcher)
            .setOngoing(false)
            .setAutoCancel(true)
            .build()
        try { nm.notify(NOTIF_DONE_ID, notif) } catch (_: Exception) {}
    }

    /**
     * Sizes under 1024 print in bytes. Larger sizes are divided by 1024 until they fall below 1024
     * or reach TB. For example, 1536 gives 1.5 KB and 5242880 gives 5.0 MB.
     */
    private fun humanSize(bytes: Long): String {
        if (bytes <= 0) return "0 B"
        if (bytes < 1024) return "$bytes B"
        val units = listOf("KB", "MB", "GB", "TB")
        var v = bytes.toDouble()
        var i = -1
        do { v /= 1024.0; i++ } while (v >= 1024 && i < units.lastIndex)
        return String.format(Locale.US, "%.1f %s", v, units[i])
    }

    companion object {
        /**
         * The completion notice uses its own id, separate from the id carried by the foreground
         * progress notification.
         */
        private const val NOTIF_ID = 4201
        private const val NOTIF_DONE_ID = 4202
        private const val CHANNEL = "sync"
    }
}
