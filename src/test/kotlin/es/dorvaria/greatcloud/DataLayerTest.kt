package es.dorvaria.greatcloud

import androidx.work.WorkInfo
import androidx.work.WorkManager
import es.dorvaria.greatcloud.data.CachedSnapshot
import es.dorvaria.greatcloud.data.OfflineStore
import es.dorvaria.greatcloud.sync.UploadCenter
import es.dorvaria.greatcloud.sync.UploadState
import es.dorvaria.greatcloud.ui.AuthState
import es.dorvaria.greatcloud.ui.CloudViewModel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1-4, 7, 12, 14-16 through CloudViewModel and CloudRepository against the stub server. */
@RunWith(RobolectricTestRunner::class)
class DataLayerTest : StubTest() {

    private fun viewModel() = CloudViewModel(app).also { vm -> await { vm.authState.value != AuthState.LOADING } }

    @Test
    fun signInWithTheServersAnswerOnAWrongPassword() {
        signUp()
        runBlocking { repo.logout() }
        val vm = viewModel()
        assertEquals(AuthState.LOGGED_OUT, vm.authState.value)
        vm.login("ana", "mala")
        await { vm.authError.value != null }
        assertEquals("Usuario o contrasena incorrectos", vm.authError.value)
        assertEquals(AuthState.LOGGED_OUT, vm.authState.value)
        vm.login("ana", "secreto1")
        await { vm.authState.value == AuthState.LOGGED_IN }
        assertEquals("Ana", runBlocking { vm.displayName.first() })
    }

    @Test
    fun registerFallsBackToTheUserName() {
        val vm = viewModel()
        vm.register("luis", "luis@example.com", "secreto1", " ")
        await { vm.authState.value == AuthState.LOGGED_IN }
        assertEquals("luis", runBlocking { vm.displayName.first() })
    }

    @Test
    fun signOutDropsTokenSnapshotAndPeriodicSyncWhichSignInResumes() {
        signUp()
        repo.saveSnapshot(CachedSnapshot())
        val vm = viewModel()
        vm.setAutoSync(true)
        await { periodicSyncStates() == listOf(WorkInfo.State.ENQUEUED) }
        vm.logout()
        await { vm.authState.value == AuthState.LOGGED_OUT }
        assertNull(runBlocking { repo.session.token() })
        assertNull(repo.loadSnapshot())
        assertEquals(listOf(WorkInfo.State.CANCELLED), periodicSyncStates())
        vm.login("ana", "secreto1")
        await { vm.authState.value == AuthState.LOGGED_IN && WorkInfo.State.ENQUEUED in periodicSyncStates() }
    }

    private fun periodicSyncStates() =
        WorkManager.getInstance(app).getWorkInfosForUniqueWork("greatcloud_periodic_sync").get().map { it.state }

    @Test
    fun sortAndFilterSurviveANewViewModel() {
        signUp()
        upload("screenshot_grande.png", "image/png", ByteArray(4096))
        upload("screenshot_chica.png", "image/png", ByteArray(1024))
        upload("playa.jpg", "image/jpeg", jpeg())
        val vm = viewModel()
        vm.setSortOrder("size", "asc")
        vm.setFilter("screenshots")
        await { runBlocking { repo.session.filterFlow.first() } == "screenshots" }
        // A new start: the session store is already read in this process, and the view model is built on the main thread.
        val next = CloudViewModel(app)
        await { next.home.value.stats != null && !next.home.value.loading }
        assertEquals(listOf("size", "asc", "screenshots"), next.home.value.let { listOf(it.sort, it.order, it.filter) })
        assertEquals(listOf("screenshot_chica.png", "screenshot_grande.png"), next.home.value.media.map { it.name })
    }

    @Test
    fun startWithoutNetworkKeepsTheCachedLists() {
        signUp()
        upload("a.jpg", "image/jpeg", jpeg())
        upload("doc.txt", "text/plain", "x".toByteArray())
        val vm = viewModel()
        await { vm.home.value.media.size == 1 && !vm.home.value.loading }
        stub.stop()
        val next = CloudViewModel(app)
        await { next.authState.value == AuthState.LOGGED_IN && !next.home.value.loading }
        assertEquals(listOf("a.jpg", "doc.txt"), next.home.value.let { it.media + it.files }.map { it.name })
        assertEquals(1, next.home.value.stats?.photos)
        assertEquals(listOf("a.jpg"), repo.loadSnapshot()!!.media.map { it.name })
    }

    @Test
    fun manualUploadEndsDoneAndIsListed() {
        signUp()
        val media = arrayOf(FakeMedia(1, "playa.jpg", "image/jpeg", jpeg()), FakeMedia(2, "notas.txt", "text/plain", "hola".toByteArray()))
        installMedia(*media)
        val vm = viewModel()
        vm.uploadUris(media.map { it.uri })
        await { vm.home.value.message == "Subidos 2 archivo(s)" && vm.home.value.media.isNotEmpty() && vm.home.value.files.isNotEmpty() }
        assertEquals(listOf(UploadState.DONE, UploadState.DONE), UploadCenter.tasks.value.map { it.state })
        assertEquals(listOf("playa.jpg"), vm.home.value.media.map { it.name })
        assertEquals(listOf("notas.txt"), vm.home.value.files.map { it.name })
    }

    @Test
    fun trashThenRestore() {
        signUp()
        upload("a.jpg", "image/jpeg", jpeg())
        val vm = viewModel()
        await { vm.home.value.media.size == 1 }
        val id = vm.home.value.media.single().id
        vm.deleteFile(id)
        await { vm.home.value.media.isEmpty() && !vm.home.value.loading }
        vm.loadTrash()
        await { vm.trash.value.size == 1 }
        vm.restoreFromTrash(id)
        await { vm.trash.value.isEmpty() && vm.home.value.media.size == 1 }
        vm.deleteFile(id)
        await { vm.home.value.media.isEmpty() && !vm.home.value.loading }
        vm.emptyTrash()
        await { vm.home.value.message == "Papelera vaciada" }
        assertTrue(stub.files.isEmpty())
    }

    @Test
    fun shareLinksAreCreatedListedAndRevoked() {
        signUp()
        upload("a.jpg", "image/jpeg", jpeg())
        upload("b.jpg", "image/jpeg", jpeg())
        val vm = viewModel()
        await { vm.home.value.media.size == 2 }
        vm.shareFile(vm.home.value.media.first(), "clave", 7)
        await { vm.lastShare.value != null && vm.shares.value.size == 1 }
        assertTrue(vm.lastShare.value!!.hasPassword)
        vm.selectAllMedia()
        vm.shareSelection("Viaje", null, null)
        await { vm.shares.value.size == 2 }
        assertEquals(2, vm.shares.value.first { it.title == "Viaje" }.count)
        vm.revokeShare(vm.shares.value.first().id)
        await { vm.shares.value.size == 1 }
    }

    @Test
    fun offlineCopyIsPinnedAndRemoved() {
        signUp()
        upload("a.jpg", "image/jpeg", jpeg())
        val vm = viewModel()
        await { vm.home.value.media.size == 1 }
        val file = vm.home.value.media.single()
        vm.pinOffline(file)
        await { vm.home.value.message == "Guardado sin conexion" }
        assertEquals(setOf("${file.id}"), runBlocking { vm.offlineIds.first() })
        assertTrue(OfflineStore.localPathIfExists(app, file.id) != null)
        vm.unpinOffline(file.id)
        await { runBlocking { vm.offlineIds.first() }.isEmpty() }
        assertNull(OfflineStore.localPathIfExists(app, file.id))
    }

    @Test
    fun sessionDefaultsWhileUnset() = runBlocking {
        val s = repo.session
        assertFalse(s.autoSyncFlow.first())
        assertTrue(s.syncVideosFlow.first())
        assertFalse(s.wifiOnlyFlow.first())
        assertTrue(s.foldersFlow.first().isEmpty())
        assertFalse(s.appLockFlow.first())
        assertEquals("date", s.sortFlow.first())
        assertEquals("desc", s.orderFlow.first())
        assertEquals("", s.filterFlow.first())
        assertTrue(s.notifyBackupFlow.first())
        assertTrue(s.notifyStorageFlow.first())
        assertNull(s.tokenFlow.first())
    }

    @Test
    fun clearKeepsServerAndDeviceId() = runBlocking {
        signUp()
        val device = repo.session.deviceId()
        repo.session.addFolder("content://carpeta")
        repo.session.clear()
        assertEquals(stub.baseUrl, repo.session.server())
        assertEquals(device, repo.session.deviceId())
        assertNull(repo.session.token())
        assertTrue(repo.session.folders().isEmpty())
    }

    @Test
    fun favoritesFilterNarrowsMediaOnly() {
        signUp()
        upload("a.jpg", "image/jpeg", jpeg())
        upload("b.jpg", "image/jpeg", jpeg())
        upload("doc.txt", "text/plain", "x".toByteArray())
        val vm = viewModel()
        await { vm.home.value.media.size == 2 }
        vm.toggleFavorite(vm.home.value.media.first { it.name == "a.jpg" })
        await { vm.home.value.media.any { it.favorite } }
        vm.setFilter("favorites")
        await { vm.home.value.filter == "favorites" && !vm.home.value.loading && vm.home.value.media.size == 1 }
        assertEquals("a.jpg", vm.home.value.media.single().name)
        assertEquals(listOf("doc.txt"), vm.home.value.files.map { it.name })
    }
}
