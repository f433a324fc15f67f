package es.dorvaria.greatcloud

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.espresso.Espresso
import es.dorvaria.greatcloud.stub.StubCloudServer
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Jobs 1-3, 18, 22: MainActivity -> CloudApp -> (lock) -> sign-in or home. */
@RunWith(RobolectricTestRunner::class)
class AppShellTest : UiTest() {
    @Test
    fun signsInAtTheTypedAddress() {
        signUp()
        runBlocking { repo.logout(); repo.session.setServer("http://127.0.0.1:9") }
        launch()
        waitFor("Entrar")
        // The stored address reaches the field first, or it would replace what is typed.
        waitFor("http://127.0.0.1:9"); rule.onNodeWithText("Servidor").performTextReplacement(stub.baseUrl)
        waitFor("Usuario"); rule.onNodeWithText("Usuario").performTextInput("ana")
        clickText("Entrar")
        waitFor("Rellena todos los campos")
        waitFor("Contrasena"); rule.onNodeWithText("Contrasena").performTextInput("secreto1")
        clickText("Entrar")
        waitFor("Mis archivos")
        assertEquals(stub.baseUrl, runBlocking { repo.session.server() })
    }

    @Test
    fun createsAnAccount() {
        launch()
        waitFor("Crear cuenta nueva")
        clickText("Crear cuenta nueva")
        waitFor("Usuario"); rule.onNodeWithText("Usuario").performTextInput("eva")
        waitFor("Correo"); rule.onNodeWithText("Correo").performTextInput("eva@example.com")
        waitFor("Contrasena"); rule.onNodeWithText("Contrasena").performTextInput("secreto1")
        waitFor("Ya tengo cuenta"); rule.onAllNodesWithText("Crear cuenta")[1].performSemanticsAction(SemanticsActions.OnClick)
        waitFor("Mis archivos")
    }

    @Test
    fun lockedAppOpensWithTheRightPinOnly() {
        signUp()
        runBlocking { repo.session.setAppLock(true, "1234") }
        launch()
        waitFor("Desbloquear")
        waitFor("PIN"); rule.onNodeWithText("PIN").performTextInput("9999")
        clickText("Desbloquear")
        waitFor("PIN incorrecto")
        waitFor("PIN"); rule.onNodeWithText("PIN").performTextReplacement("1234")
        clickText("Desbloquear")
        waitFor("Mis archivos")
    }

    @Test
    fun mandatoryUpdateCantBeDismissed() {
        stub.latest = StubCloudServer.Latest(5, "1.1.0", "${stub.baseUrl}/apk", true, "Mejoras de la copia")
        signUp()
        launch()
        waitFor("Nueva version 1.1.0")
        rule.onNodeWithText("Mejoras de la copia").assertExists()
        assertEquals(0, rule.onAllNodesWithText("Mas tarde").fetchSemanticsNodes().size)
        Espresso.pressBackUnconditionally()
        rule.onNodeWithText("Nueva version 1.1.0").assertExists()
    }
}
