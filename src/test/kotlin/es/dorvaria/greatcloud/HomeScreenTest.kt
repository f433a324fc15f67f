package es.dorvaria.greatcloud

import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasContentDescriptionExactly
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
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
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Jobs 5, 6, 8-10, 13-16, 24 on the home screen, signed in against the stub. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so the grid's cells sit below the storage header and memories in view.
@Config(qualifiers = "w420dp-h1200dp")
class HomeScreenTest : UiTest() {
    @Before
    fun signedInWithFiles() {
        signUp()
        val yearAgo = LocalDate.now().minusYears(1)
        upload("playa.jpg", "image/jpeg", jpeg(0x2288CC), takenAt = "$yearAgo 10:00:00")
        upload("monte.jpg", "image/jpeg", jpeg(0x22CC88), takenAt = "${LocalDate.now()} 09:00:00")
        upload("notas.txt", "text/plain", "hola".toByteArray())
        launch()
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
    @Config(qualifiers = "w1280dp-h1600dp")
    fun photosGridLoadsTheNextPageWhileItsEndIsInView() {
        // 60 photos: the first page fits the screen and is cached as it is.
        repeat(58) { upload("foto$it.png", "image/png", ByteArray(16)) }
        closeActivity()
        launch()
        waitForDescription("foto0.png")
        // One more: opened again, the cache and the new first page hold 60, and the oldest photo is on the second.
        upload("nueva.png", "image/png", ByteArray(16))
        closeActivity()
        launch()
        waitForDescription("nueva.png")
        waitForDescription("playa.jpg")
    }

    @Test
    fun filesTabDeletesARow() {
        rule.onNode(hasText("Archivos") and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        waitFor("notas.txt")
        clickDescription("Borrar")
        waitUntilGone("notas.txt")
        assertTrue(stub.files.single { it.name == "notas.txt" }.trashedAt != null)
    }

    @Test
    fun longPressSelectsAndSelectAllTakesEveryPhoto() {
        rule.onNodeWithContentDescription("monte.jpg").performTouchInput { longClick() }
        waitFor("1 seleccionado(s)")
        clickDescription("playa.jpg")
        waitFor("2 seleccionado(s)")
        clickDescription("playa.jpg")
        waitFor("1 seleccionado(s)")
        clickDescription("Seleccionar todo")
        waitFor("2 seleccionado(s)")
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    fun viewerPagesAndItsMenuActs() {
        val starFilled = { c: Int -> Color.red(c) > 200 && Color.green(c) > 150 && Color.blue(c) < 150 }
        // The viewer's star; a starred photo's cell in the grid below says "Favorito" too.
        val star = { rule.onNode(hasContentDescriptionExactly("Favorito")) }
        waitForDescription("monte.jpg")
        retryUntil("monte.jpg") { rule.onNodeWithContentDescription("monte.jpg").performSemanticsAction(SemanticsActions.OnClick) }
        star().performSemanticsAction(SemanticsActions.OnClick)
        await { stub.files.single { it.name == "monte.jpg" }.favorite }
        waitUntilDrawn(star(), starFilled)
        star().performSemanticsAction(SemanticsActions.OnClick)
        await { !stub.files.single { it.name == "monte.jpg" }.favorite }
        waitUntilDrawn(star()) { !starFilled(it) && Color.red(it) > 200 }
        retryUntil("playa.jpg") { rule.onRoot().performTouchInput { swipeLeft() } }
        clickDescription("Más")
        clickText("Disponible sin conexión")
        // The message shows over the viewer (the viewer alone is black there), then it is cleared.
        waitFor("Guardado sin conexion")
        waitUntilDrawn(rule.onNodeWithText("Guardado sin conexion")) { Color.red(it) > 128 }
        waitUntilGone("Guardado sin conexion")
        assertEquals(1, runBlocking { repo.session.offlineIds() }.size)
    }

    @Test
    fun uploadQueueOpensFromTheTopBar() {
        UploadCenter.enqueueOne(es.dorvaria.greatcloud.sync.UploadTask("manual:1", "viaje.mp4", 10, true))
        // The upload icon is the button after "Sincronizar favoritos" in the top bar.
        rule.onAllNodes(hasClickAction())[starIndex() + 1].performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Subidas")
        rule.onNodeWithText("viaje.mp4").assertExists()
        clickText("Limpiar terminadas")
        rule.onNodeWithText("viaje.mp4").assertExists()
    }

    @Test
    fun trashAndSharesLoadWhenOpened() {
        val photo = stub.files.first { it.name == "playa.jpg" }
        runBlocking { repo.shareFile(photo.id, null, null).getOrThrow() }
        photo.trashedAt = "2026-01-01 00:00:00"
        val menu = { rule.onAllNodes(hasClickAction())[starIndex() + 2].performSemanticsAction(SemanticsActions.OnClick) }
        menu()
        clickText("Mis enlaces compartidos")
        waitFor("Revocar")
        clickDescription("Cerrar")
        menu()
        clickText("Papelera")
        waitForDescription("Restaurar")
        clickDescription("Restaurar")
        await { photo.trashedAt == null }
    }

    private fun starIndex() = rule.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        .indexOfFirst { hasContentDescription("Sincronizar favoritos").matches(it) }
}
