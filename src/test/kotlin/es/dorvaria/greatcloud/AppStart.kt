package es.dorvaria.greatcloud

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.core.view.drawToBitmap
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

/**
 * The start command (README): the stub server, then MainActivity on the Robolectric host with the
 * app's server setting pointing at it. Prints the text on screen and writes target/start-screen.png.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class AppStart : UiTest() {
    @Test
    fun start() {
        println("Servidor de prueba: ${stub.baseUrl}")
        val scenario = launch()
        waitFor("Entrar")
        waitFor(stub.baseUrl)
        // The screen settles (the field's label moves above the address) before it is read and drawn.
        rule.mainClock.autoAdvance = true
        rule.waitForIdle()
        rule.onRoot(useUnmergedTree = true).fetchSemanticsNode().let { root ->
            val texts = mutableListOf<String>()
            fun walk(node: androidx.compose.ui.semantics.SemanticsNode) {
                node.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                node.config.getOrNull(SemanticsProperties.EditableText)?.let { texts += it.text }
                node.children.forEach(::walk)
            }
            walk(root)
            println("En pantalla:\n" + texts.joinToString("\n") { "  $it" })
        }
        scenario.onActivity { activity ->
            val file = File("target/start-screen.png")
            file.outputStream().use { activity.window.decorView.drawToBitmap().compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Captura: ${file.absolutePath}")
        }
    }
}
