package es.dorvaria.greatcloud

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.test.core.app.ActivityScenario
import es.dorvaria.greatcloud.ui.screens.bakeAndCompress
import java.io.ByteArrayInputStream
import javax.imageio.ImageIO
import kotlin.math.abs
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Job 11: editing a photo from the viewer and saving it as a new upload. */
@RunWith(RobolectricTestRunner::class)
// A tall screen, so the grid's cells sit below the storage header and memories in view.
@Config(qualifiers = "w420dp-h1200dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class EditorTest : UiTest() {
    private fun red(bytes: ByteArray) = ImageIO.read(ByteArrayInputStream(bytes)).getRGB(8, 8) shr 16 and 0xFF

    @Test
    fun brighterPhotoIsSavedAsANewUpload() {
        signUp()
        upload("monte.jpg", "image/jpeg", jpeg(0x505050))
        launch()
        waitForDescription("monte.jpg")
        clickDescription("monte.jpg")
        clickDescription("Más")
        clickText("Editar")
        // "Guardar" is enabled once the photo has loaded from the stub.
        await { rule.onAllNodes(hasText("Guardar") and isEnabled()).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithContentDescription("Brillo").performSemanticsAction(SemanticsActions.SetProgress) { it(0.5f) }
        clickText("Guardar")
        await { stub.files.any { it.name == "editada_monte.jpg" } }
        val edited = stub.files.single { it.name == "editada_monte.jpg" }
        assertTrue(red(edited.bytes) > red(stub.files.first { it.name == "monte.jpg" }.bytes) + 60)
    }

    @Test
    fun neutralValuesKeepPixelsAndBrightnessRaisesThem() {
        val bmp = Bitmap.createBitmap(16, 16, Bitmap.Config.ARGB_8888).apply { eraseColor(Color.rgb(100, 120, 140)) }
        val neutral = bakeAndCompress(bmp, 0f, 1f, 1f).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        val brighter = bakeAndCompress(bmp, 0.2f, 1f, 1f).let { BitmapFactory.decodeByteArray(it, 0, it.size) }
        assertTrue(abs(Color.red(neutral.getPixel(8, 8)) - 100) <= 3)
        assertTrue(abs(Color.blue(neutral.getPixel(8, 8)) - 140) <= 3)
        assertTrue(Color.red(brighter.getPixel(8, 8)) >= 100 + 45)
    }
}
