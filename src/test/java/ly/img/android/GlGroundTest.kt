package ly.img.android

import java.io.File
import ly.img.android.opengl.GlGround
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class GlGroundTest {
    @Before
    fun setUp() = TestMedia.setUp()

    private fun videoThreads() = TestMedia.decoderThreads().filter { it.name == "video decoder" }

    @Test
    fun exportsThroughDisplay() {
        TestMedia.addEncoder()
        val source = TestMedia.video(3)
        val settings = TestMedia.settings(source)
        GlGround(IMGLY.appContext, StateHandler(IMGLY.appContext, settings))
        val (input, output) = TestMedia.export(settings)
        assertEquals(source, input)
        assertEquals(3 * 10L, File(output!!.path!!).length())
    }

    @Test
    fun previewRendersAndPauseStopsDecoding() {
        val stateHandler = StateHandler(null, TestMedia.settings(TestMedia.video(3)))
        val ground = GlGround(IMGLY.appContext, stateHandler)
        ground.onSurfaceCreated(null, null)
        ground.onSurfaceChanged(null, 64, 48)
        ground.onDrawFrame(null)
        assertEquals(64, stateHandler[EditorShowState::class].previewRect.width())
        assertNotNull(RoxLoadOperation.previewTexture)
        assertTrue(TestMedia.await { videoThreads().isNotEmpty() })
        ground.onPause()
        assertEquals(listOf<Thread>(), videoThreads())
        ground.onResume()
        assertTrue(TestMedia.await { videoThreads().isNotEmpty() })
        // A rebuilt GL context gets a new preview operator; the old one stops decoding.
        val decoding = videoThreads()
        ground.onSurfaceCreated(null, null)
        assertTrue(decoding.none { it.isAlive })
        ground.onPause()
    }
}
