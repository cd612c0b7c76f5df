/*
 * Checks, under Robolectric, how the load operation turns sources into textures and how image
 * export writes its files. The GL tests build a StateHandler and a RoxOperator whose export stack
 * holds only RoxLoadOperation, render once, and then read that operation's texture and caching
 * flag. The export tests run TestMedia.export and read the written file back with written. Every
 * test first sets the app context through TestMedia.setUp.
 */
package ly.img.android

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import java.io.File
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.pesdk.backend.decoder.ImageFileFormat
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.SaveSettings
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ImageExportTest {
    @Before
    fun setUp() = TestMedia.setUp()

    /**
     * Returns the format detected from the file's bytes, then the width and height.
     * inJustDecodeBounds fills outWidth and outHeight without decoding pixels. The !! calls make a
     * null uri or path fail the test.
     */
    private fun written(uri: Uri?): List<Any> {
        val file = File(uri!!.path!!)
        val options = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeFile(file.path, options)
        return listOf(ImageFileFormat.of(file.readBytes()), options.outWidth, options.outHeight)
    }

    @Test
    fun loadOperationTurnsEachSourceIntoItsTexture() {
        // The sources are an 8 x 6 PNG, a file URI with no file behind it, and a two-frame video.
        val sources = listOf(TestMedia.image(Bitmap.CompressFormat.PNG, 8, 6), Uri.parse("file:///missing.png"), TestMedia.video(2))
        // Each source gets its own GL context, StateHandler and operator, so no texture or state
        // is shared. The result is copied out of the block through the captured variable.
        val results = sources.map { source ->
            var result = listOf<Any>()
            GlObject.runWithGlContext {
                val stateHandler = StateHandler(null, TestMedia.settings(source))
                // The preview box is 100 x 100, so the 8 x 6 image is scaled by 12.5 to 100 x 75.
                stateHandler[EditorShowState::class].setPreviewSize(0, 0, 100, 100)
                // The stack holds only the load operation, so operations.single() below finds it.
                val operator = RoxOperator(stateHandler, false).apply { setExportOperations(RoxLoadOperation::class.java) }
                val texture = operator.render(true)!!
                val operation = operator.operations.single() as RoxLoadOperation
                assertEquals(true, operation.sourceTileTexture.hasSource())
                assertNotNull(RoxLoadOperation.previewTexture)
                result = listOf(operation.canCache, texture.width, texture.height)
            }
            result
        }
        // The placeholder is 32 x 32, the image 8 x 6 and the video 32 x 24, each fitted into the preview.
        assertEquals(listOf(listOf(true, 100, 75), listOf(false, 100, 100), listOf(false, 100, 75)), results)
    }

    @Test
    fun reloadsVideoSetAgainAfterImage() = GlObject.runWithGlContext {
        val video = TestMedia.video(2)
        val stateHandler = StateHandler(null, TestMedia.settings(video))
        val operator = RoxOperator(stateHandler, false).apply { setExportOperations(RoxLoadOperation::class.java) }
        // The first render creates the operation that the rest of the test reloads.
        operator.render(true)
        val operation = operator.operations.single() as RoxLoadOperation
        val canCache = listOf(TestMedia.image(Bitmap.CompressFormat.PNG, 8, 6), video).map { source ->
            stateHandler[LoadSettings::class].source = source
            // The source info is refreshed after each source change, before the texture upload
            // reads it.
            stateHandler[LoadState::class].loadSourceInfo()
            operation.uploadImageToTexture()
            operation.canCache
        }
        assertEquals(listOf(true, false), canCache)
    }

    @Test
    fun exportsImageInItsOwnOrTheSetFormat() {
        val source = TestMedia.image(Bitmap.CompressFormat.PNG, 40, 30)
        val progress = mutableListOf<Float>()
        val settings = TestMedia.settings(source)
        val (input, output) = TestMedia.export(settings, progress)
        assertEquals(source, input)
        assertEquals(listOf(ImageFileFormat.PNG, 40, 30), written(output))
        // A single image reports only the start and end progress values.
        assertEquals(listOf(0f, 1f), progress)
        // No thread whose name ends in "decoder" may outlive an image export.
        assertEquals(listOf<Thread>(), TestMedia.decoderThreads())

        // The same settings are exported again, and this time the format set on SaveSettings
        // decides the output.
        settings.getStateModel(SaveSettings::class).exportFormat = ExportFormat.IMAGE_JPEG
        assertEquals(listOf(ImageFileFormat.JPEG, 40, 30), written(TestMedia.export(settings).second))
    }

    @Test
    fun exportsPlaceholderForUnreadableSource() {
        val settings = TestMedia.settings(Uri.parse("file:///missing.png"))
        settings.getStateModel(SaveSettings::class).exportFormat = ExportFormat.IMAGE_PNG
        assertEquals(listOf(ImageFileFormat.PNG, 32, 32), written(TestMedia.export(settings).second))
    }
}
