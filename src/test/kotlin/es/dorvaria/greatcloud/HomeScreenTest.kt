package es.dorvaria.greatcloud

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.swipeLeft
import androidx.test.core.app.ActivityScenario
import es.dorvaria.greatcloud.sync.UploadCenter
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 5, 6, 8-10, 13-16, 24 on the home screen, signed in against the stub. */
@RunWith(RobolectricTestRunner::class)
class HomeScreenTest : StubTest() {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun waitFor(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForDescription(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodesWithContentDescription(text).fetchSemanticsNodes().isNotEmpty() }

    @Before
    fun signedInWithFiles() {
        signUp()
        val yearAgo = LocalDate.now().minusYears(1)
        upload("playa.jpg", "image/jpeg", jpeg(0x2288CC), takenAt = "$yearAgo 10:00:00")
        upload("monte.jpg", "image/jpeg", jpeg(0x22CC88), takenAt = "${LocalDate.now()} 09:00:00")
        upload("notas.txt", "text/plain", "hola".toByteArray())
        ActivityScenario.launch(MainActivity::class.java)
        waitForDescription("monte.jpg")
    }

    @Test
    fun photosTabShowsHeaderMemoriesAndGrid() {
        waitFor("Almacenamiento")
        waitFor("Hace 1 ano")
        rule.onNodeWithText("Recuerdos").assertExists()
        rule.onNodeWithContentDescription("playa.jpg").assertExists()
    }

    @Test
    fun filesTabDeletesARow() {
        rule.onNodeWithText("Archivos").performClick()
        waitFor("notas.txt")
        rule.onNodeWithContentDescription("Borrar").performClick()
        rule.waitUntil(15_000) { rule.onAllNodesWithText("notas.txt").fetchSemanticsNodes().isEmpty() }
        assertTrue(stub.files.single { it.name == "notas.txt" }.trashedAt != null)
    }

    @Test
    fun longPressSelectsAndSelectAllTakesEveryPhoto() {
        rule.onNodeWithContentDescription("monte.jpg").performTouchInput { longClick() }
        waitFor("1 seleccionado(s)")
        rule.onNodeWithContentDescription("playa.jpg").performClick()
        waitFor("2 seleccionado(s)")
        rule.onNodeWithContentDescription("playa.jpg").performClick()
        waitFor("1 seleccionado(s)")
        rule.onNodeWithContentDescription("Seleccionar todo").performClick()
        waitFor("2 seleccionado(s)")
    }

    @Test
    fun viewerPagesAndItsMenuActs() {
        rule.onNodeWithContentDescription("monte.jpg").performClick()
        waitFor("monte.jpg")
        rule.onNodeWithContentDescription("Favorito").performClick()
        rule.waitUntil(15_000) { stub.files.single { it.name == "monte.jpg" }.favorite }
        rule.onRoot().performTouchInput { swipeLeft() }
        waitFor("playa.jpg")
        rule.onNodeWithContentDescription("Más").performClick()
        rule.onNodeWithText("Disponible sin conexión").performClick()
        waitFor("Guardado sin conexion")
        assertEquals(1, runBlocking { repo.session.offlineIds() }.size)
    }

    @Test
    fun uploadQueueOpensFromTheTopBar() {
        UploadCenter.enqueueOne(es.dorvaria.greatcloud.sync.UploadTask("manual:1", "viaje.mp4", 10, true))
        // The upload icon is the button after "Sincronizar favoritos" in the top bar.
        rule.onAllNodes(hasClickAction())[starIndex() + 1].performClick()
        waitFor("Subidas")
        rule.onNodeWithText("viaje.mp4").assertExists()
        rule.onNodeWithText("En cola").assertExists()
    }

    @Test
    fun trashAndSharesLoadWhenOpened() {
        val photo = stub.files.first { it.name == "playa.jpg" }
        runBlocking { repo.shareFile(photo.id, null, null).getOrThrow() }
        photo.trashedAt = "2026-01-01 00:00:00"
        val menu = { rule.onAllNodes(hasClickAction())[starIndex() + 2].performClick() }
        menu()
        rule.onNodeWithText("Mis enlaces compartidos").performClick()
        waitFor("Revocar")
        rule.onNodeWithContentDescription("Cerrar").performClick()
        menu()
        rule.onNodeWithText("Papelera").performClick()
        waitForDescription("Restaurar")
        rule.onNodeWithContentDescription("Restaurar").performClick()
        rule.waitUntil(15_000) { photo.trashedAt == null }
    }

    private fun starIndex() = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .indexOfFirst { hasContentDescription("Sincronizar favoritos").matches(it) }
}
