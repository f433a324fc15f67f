package es.dorvaria.greatcloud

import android.app.Application
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.provider.MediaStore
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.core.view.drawToBitmap
import androidx.work.Configuration
import androidx.work.impl.WorkManagerImpl
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import coil.Coil
import es.dorvaria.greatcloud.data.CloudRepository
import es.dorvaria.greatcloud.data.dataStore
import es.dorvaria.greatcloud.stub.StubCloudServer
import es.dorvaria.greatcloud.sync.UploadCenter
import androidx.datastore.preferences.core.edit
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.time.Duration
import kotlin.concurrent.thread
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Before
import org.junit.Rule
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSystemClock

/**
 * Each test gets a fresh stub server, an empty session pointing at it, an empty upload queue and
 * WorkManager's test driver. The repository and DataStore are process singletons, so they are reset.
 */
abstract class StubTest {
    lateinit var stub: StubCloudServer
    @Volatile private var clockRuns = true
    val app: Application get() = ApplicationProvider.getApplicationContext()
    val repo: CloudRepository get() = CloudRepository.get(app)

    @Before
    fun startStub() {
        CloudRepository::class.java.getDeclaredField("INSTANCE").apply { isAccessible = true }.set(null, null)
        // Lifecycle's view model factory keeps the Application of the test that first used it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").apply { isAccessible = true }.set(null, null)
        runBlocking { app.dataStore.edit { it.clear() } }
        UploadCenter.clearAll()
        Coil.reset()
        WorkManagerTestInitHelper.initializeTestWorkManager(
            app, Configuration.Builder().setExecutor(SynchronousExecutor()).build()
        )
        stub = StubCloudServer().start()
        runBlocking { repo.session.setServer(stub.baseUrl) }
        // Robolectric's clock stands still unless moved; Coil's crossfade waits for it to pass.
        thread(isDaemon = true) {
            while (clockRuns) {
                ShadowSystemClock.advanceBy(Duration.ofMillis(16))
                Thread.sleep(16)
            }
        }
    }

    @After
    fun stopStub() {
        clockRuns = false
        stub.stop()
        // The next test's application starts WorkManager again from the manifest.
        WorkManagerImpl.setDelegate(null)
    }

    fun signUp(user: String = "ana", displayName: String = "Ana") = runBlocking {
        repo.register(user, "$user@example.com", "secreto1", displayName).getOrThrow()
    }

    fun upload(name: String, mime: String, bytes: ByteArray, clientId: String? = null, takenAt: String? = null) =
        runBlocking {
            val file = File(app.cacheDir, name).apply { writeBytes(bytes) }
            repo.uploadFile(file, mime, clientId, takenAt).getOrThrow()
        }

    /** Runs the main looper until [condition] holds, as the app's coroutines resume there. */
    fun await(timeoutMs: Long = 30_000, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out" }
            onFrame()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
    }

    open fun onFrame() {}

    /** Runs [block] off the main thread, which keeps running meanwhile (Coil needs it). */
    fun <T> offMain(block: suspend () -> T): T {
        var result: Result<T>? = null
        thread { result = runCatching { runBlocking { block() } } }
        await { result != null }
        return result!!.getOrThrow()
    }

    fun installMedia(vararg items: FakeMedia) {
        FakeMediaProvider.items = items.toList()
        FakeMediaProvider.opening = {}
        Robolectric.setupContentProvider(FakeMediaProvider::class.java, MediaStore.AUTHORITY)
    }
}

/**
 * Tests that drive MainActivity. The main clock is moved by hand while waiting: on the home screen
 * Compose keeps asking for frames, so waiting for it to be idle would never end.
 */
abstract class UiTest : StubTest() {
    @get:Rule
    val rule = createEmptyComposeRule()

    override fun onFrame() = rule.mainClock.advanceTimeByFrame()

    private var scenario: ActivityScenario<MainActivity>? = null

    fun launch(manualClock: Boolean = true): ActivityScenario<MainActivity> =
        ActivityScenario.launch(MainActivity::class.java).also {
            scenario = it
            rule.mainClock.autoAdvance = !manualClock
        }

    @After
    fun closeActivity() {
        scenario?.close()
    }

    fun waitFor(text: String, substring: Boolean = false) = rule.waitUntil(30_000) {
        rule.mainClock.advanceTimeByFrame()
        rule.onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitForDescription(text: String) = rule.waitUntil(30_000) {
        rule.mainClock.advanceTimeByFrame()
        rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty()
    }

    fun clickText(text: String) {
        waitFor(text)
        rule.onNodeWithText(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    fun clickDescription(text: String) {
        waitForDescription(text)
        rule.onNodeWithContentDescription(text).performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Repeats [action] until [text] shows: under Robolectric an input is now and then lost. */
    fun retryUntil(text: String, action: () -> Unit) = rule.waitUntil(30_000) {
        action()
        repeat(20) { rule.mainClock.advanceTimeByFrame() }
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    }

    fun waitUntilGone(text: String) = rule.waitUntil(30_000) {
        rule.mainClock.advanceTimeByFrame()
        rule.onAllNodesWithText(text).fetchSemanticsNodes().isEmpty()
    }

    /** Waits until the screen, as drawn, shows a colour that [drawn] accepts where [node] lies. */
    fun waitUntilDrawn(node: SemanticsNodeInteraction, drawn: (Int) -> Boolean) = rule.waitUntil(30_000) {
        rule.mainClock.advanceTimeByFrame()
        val r = node.fetchSemanticsNode().boundsInWindow
        val colors = IntArray(r.width.toInt() * r.height.toInt())
        scenario!!.onActivity {
            it.window.decorView.drawToBitmap().getPixels(colors, 0, r.width.toInt(), r.left.toInt(), r.top.toInt(), r.width.toInt(), r.height.toInt())
        }
        colors.any(drawn)
    }
}

/** One photo or video of the fake device. */
class FakeMedia(val id: Long, val name: String, val mime: String, val bytes: ByteArray, val takenMillis: Long = 1_700_000_000_000) {
    val isVideo get() = mime.startsWith("video/")
    val uri: Uri get() = Uri.withAppendedPath(
        if (isVideo) MediaStore.Video.Media.EXTERNAL_CONTENT_URI else MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "$id"
    )
}

/** The phone's MediaStore for the tests: the images and videos of [items], readable by uri. */
class FakeMediaProvider : ContentProvider() {
    companion object {
        var items: List<FakeMedia> = emptyList()
        /** Runs as a file starts to be read. */
        var opening: () -> Unit = {}
    }

    private fun rows(uri: Uri) = items.filter {
        val video = uri.pathSegments.contains("video")
        it.isVideo == video && (uri.lastPathSegment == "media" || uri.lastPathSegment == "${it.id}")
    }

    override fun onCreate() = true
    override fun getType(uri: Uri) = rows(uri).firstOrNull()?.mime

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, args: Array<out String>?, sort: String?): Cursor {
        val columns = arrayOf("_id", "_display_name", "mime_type", "_size", "datetaken", "date_added")
        return MatrixCursor(columns).apply {
            rows(uri).forEach { addRow(arrayOf<Any>(it.id, it.name, it.mime, it.bytes.size.toLong(), it.takenMillis, it.takenMillis / 1000)) }
        }
    }

    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        val item = rows(uri).single()
        opening()
        val file = File.createTempFile("media", item.name).apply { writeBytes(item.bytes) }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<out String>?) = 0
    override fun delete(uri: Uri, selection: String?, args: Array<out String>?): Int {
        val before = items.size
        items = items.filterNot { it.uri == uri }
        return before - items.size
    }
}

/** A small solid image, as the camera would leave it on the device. */
fun jpeg(rgb: Int = 0x3366CC, size: Int = 64): ByteArray {
    val image = java.awt.image.BufferedImage(size, size, java.awt.image.BufferedImage.TYPE_INT_RGB)
    for (x in 0 until size) for (y in 0 until size) image.setRGB(x, y, rgb)
    return java.io.ByteArrayOutputStream().also { javax.imageio.ImageIO.write(image, "jpg", it) }.toByteArray()
}
