package es.dorvaria.greatcloud

import android.Manifest
import android.app.NotificationManager
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProviderInfo
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.drawable.BitmapDrawable
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import androidx.work.testing.WorkManagerTestInitHelper
import coil.Coil
import coil.request.ImageRequest
import coil.request.SuccessResult
import es.dorvaria.greatcloud.data.CachedSnapshot
import es.dorvaria.greatcloud.sync.MediaSyncWorker
import es.dorvaria.greatcloud.sync.SyncManager
import es.dorvaria.greatcloud.sync.UploadCenter
import es.dorvaria.greatcloud.sync.UploadState
import es.dorvaria.greatcloud.ui.CloudViewModel
import es.dorvaria.greatcloud.widget.RecentPhotosWidgetReceiver
import java.util.concurrent.CountDownLatch
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Jobs 20, 21, 23, 25: background backup, storage warning, widget and the shared image loader. */
@RunWith(RobolectricTestRunner::class)
class BackgroundTest : StubTest() {
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)

    private fun notificationTitles() = notifications.allNotifications.map { it.extras.getString("android.title") }

    @Before
    fun device() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        installMedia(
            FakeMedia(1, "playa.jpg", "image/jpeg", jpeg()),
            FakeMedia(2, "monte.jpg", "image/jpeg", jpeg()),
            FakeMedia(3, "viaje.mp4", "video/mp4", ByteArray(2048) { it.toByte() }),
        )
    }

    /** Runs the one-shot sync as SyncManager enqueues it, with its network constraint met. */
    private fun syncNow(): WorkInfo {
        SyncManager.syncNow(app, false)
        val wm = WorkManager.getInstance(app)
        val id = wm.getWorkInfosForUniqueWork("greatcloud_now_sync").get().single().id
        WorkManagerTestInitHelper.getTestDriver(app)!!.setAllConstraintsMet(id)
        await { wm.getWorkInfoById(id).get()!!.let { it.state.isFinished || it.runAttemptCount > 0 && it.state == WorkInfo.State.ENQUEUED } }
        return wm.getWorkInfoById(id).get()!!
    }

    @Test
    fun uploadsWhatTheServerLacks() {
        signUp()
        upload("playa.jpg", "image/jpeg", jpeg(), clientId = "and:img:1")
        runBlocking { repo.session.setSyncVideos(false) }
        assertEquals(WorkInfo.State.SUCCEEDED, syncNow().state)
        assertEquals(listOf("playa.jpg", "monte.jpg"), stub.files.map { it.name })
        assertEquals(listOf("and:img:2" to UploadState.DONE), UploadCenter.tasks.value.map { it.key to it.state })
        assertTrue("Copia de seguridad completada" in notificationTitles())
    }

    @Test
    fun videosAndSilentRun() {
        signUp()
        runBlocking { repo.session.setNotifyBackup(false) }
        assertEquals(WorkInfo.State.SUCCEEDED, syncNow().state)
        assertEquals(setOf("playa.jpg", "monte.jpg", "viaje.mp4"), stub.files.map { it.name }.toSet())
        assertTrue("Copia de seguridad completada" !in notificationTitles())
    }

    @Test
    fun everyUploadFailingAsksForARetry() {
        stub.quotaBytes = 10
        signUp()
        val info = syncNow()
        assertEquals(WorkInfo.State.ENQUEUED, info.state)
        assertEquals(1, info.runAttemptCount)
        assertTrue(UploadCenter.tasks.value.all { it.state == UploadState.FAILED })
    }

    @Test
    fun aStoppedRunEndsWithoutFailingTheRestOrASummary() {
        signUp()
        val reading = CountDownLatch(1)
        val stopped = CountDownLatch(1)
        FakeMediaProvider.opening = { reading.countDown(); stopped.await() }
        val worker = TestListenableWorkerBuilder<MediaSyncWorker>(app).build()
        runBlocking {
            // WorkManager stops the worker (e.g. the network is lost) while it reads the first photo.
            val run = launch(Dispatchers.Default) { worker.doWork() }
            reading.await()
            run.cancel()
            stopped.countDown()
            run.join()
        }
        assertEquals(listOf(UploadState.UPLOADING, UploadState.QUEUED, UploadState.QUEUED), UploadCenter.tasks.value.map { it.state })
        assertTrue("Copia de seguridad completada" !in notificationTitles())
    }

    @Test
    fun signedOutRunDoesNothing() {
        assertEquals(WorkInfo.State.SUCCEEDED, syncNow().state)
        assertTrue(UploadCenter.tasks.value.isEmpty())
    }

    @Test
    fun storageWarningFiresOnceAndReArms() {
        stub.quotaBytes = jpeg().size * 10L / 9
        signUp()
        upload("a.jpg", "image/jpeg", jpeg())
        val vm = CloudViewModel(app)
        await { runBlocking { repo.session.storageWarned() } }
        assertEquals(listOf("Almacenamiento casi lleno"), notificationTitles())
        (app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).cancelAll()
        vm.refresh()
        await { !vm.home.value.loading }
        assertTrue(notifications.allNotifications.isEmpty())
        runBlocking { repo.deleteFile(stub.files.single().id); repo.emptyTrash() }
        vm.refresh()
        await { runBlocking { !repo.session.storageWarned() } }
    }

    @Test
    fun storageWarningStaysSilentWhenSwitchedOff() {
        stub.quotaBytes = jpeg().size.toLong()
        signUp()
        runBlocking { repo.session.setNotifyStorage(false) }
        upload("a.jpg", "image/jpeg", jpeg())
        val vm = CloudViewModel(app)
        await { vm.home.value.stats != null && !vm.home.value.loading }
        assertTrue(notifications.allNotifications.isEmpty())
    }

    @Test
    fun sharedLoaderSendsTheToken() {
        signUp()
        upload("a.jpg", "image/jpeg", jpeg())
        val url = stub.baseUrl + stub.files.single().let { "/t/${it.id}" }
        val result = offMain { Coil.imageLoader(app).execute(ImageRequest.Builder(app).data(url).build()) }
        assertTrue(result is SuccessResult)
    }

    @Test
    fun widgetShowsTheNewestPhotosOfTheSnapshotAndOpensTheApp() {
        signUp()
        listOf("a", "b", "c", "d").forEach { upload("$it.jpg", "image/jpeg", jpeg()) }
        upload("doc.txt", "text/plain", "x".toByteArray())
        val listed = runBlocking { repo.listFiles("all").getOrThrow() }
        repo.saveSnapshot(CachedSnapshot(null, listed, emptyList()))
        val view = placeWidget()
        assertEquals(listOf("GreatCloud", "foto", "foto", "foto"), shown(view))
        descendants(view).first { it.hasOnClickListeners() }.performClick()
        assertEquals(MainActivity::class.java.name, shadowOf(app).nextStartedActivity?.component?.className)
    }

    @Test
    fun widgetWithoutPhotosAsksToOpenTheApp() {
        signUp()
        assertEquals(listOf("GreatCloud", "Abre la app para ver tus fotos"), shown(placeWidget()))
    }

    /** The phone places the widget and asks its receiver for a first update; returns what the host shows. */
    private fun placeWidget(): View {
        val widgets = shadowOf(AppWidgetManager.getInstance(app))
        val receiver = ComponentName(app, RecentPhotosWidgetReceiver::class.java)
        widgets.addBoundWidget(7, AppWidgetProviderInfo().apply { provider = receiver })
        app.sendBroadcast(Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).setComponent(receiver)
            .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, intArrayOf(7)))
        await { widgets.getViewFor(7)?.let { "GreatCloud" in shown(it) } == true }
        return widgets.getViewFor(7)
    }

    private fun descendants(view: View): List<View> =
        listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { descendants(g.getChildAt(it)) } } ?: emptyList())

    /** The texts a widget view shows, and "foto" for each picture. */
    private fun shown(view: View): List<String> = when {
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ImageView && view.drawable is BitmapDrawable -> listOf("foto")
        view is ViewGroup -> (0 until view.childCount).flatMap { shown(view.getChildAt(it)) }
        else -> emptyList()
    }
}
