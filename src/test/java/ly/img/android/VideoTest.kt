/*
 * Tests video decoding through GlVideoTexture and the editor pipeline. Videos come from
 * TestMedia.video, which gives Robolectric's media extractor tracks and registers passthrough
 * codecs. Decoding is observed from outside through texture flags, VideoSource.isDecoderRunning
 * and the names of live decoder threads, polled with TestMedia.await for up to 5 s. Binding the
 * texture starts decoding, so each test calls start before it waits.
 */
package ly.img.android

import android.opengl.GLES20
import java.io.File
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlVideoTexture
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import ly.img.android.pesdk.backend.operator.rox.RoxLoadOperation
import ly.img.android.pesdk.backend.operator.rox.RoxOperator
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class VideoTest {
    @Before
    fun setUp() = TestMedia.setUp()

    /**
     * Lists the names of live threads whose names end in "decoder". As a set, it ignores repeated
     * names.
     */
    private fun threadNames() = TestMedia.decoderThreads().map { it.name }.toSet()

    /** Attaching the texture starts decoding. */
    private fun start(texture: GlVideoTexture) = texture.bindTexture(GLES20.GL_TEXTURE0)

    @Test
    fun playsVideoWithAudioUntilReleased() {
        val texture = GlVideoTexture()
        // With the flag set to true and an audio track present, separate video and audio decoder
        // threads must both run, and onRelease must end both.
        texture.setSource(VideoSource.create(TestMedia.video(3, audio = true)), true)
        start(texture)
        assertTrue(TestMedia.await { texture.hasFrame && threadNames() == setOf("video decoder", "audio decoder") })
        texture.onRelease()
        assertTrue(TestMedia.await { threadNames().isEmpty() })
    }

    @Test
    fun decodesOneFrameAtEachRequestUntilTheEnd() {
        val texture = GlVideoTexture()
        texture.setSource(VideoSource.create(TestMedia.video(3)), false)
        // Frame-by-frame mode from 0 delivers the first of the 3 frames on start. Each
        // waitForNextFrame then yields true for frames two and three and false at the end, after
        // which the decoder thread exits.
        texture.startFrameByFrameMode(0)
        start(texture)
        assertTrue(TestMedia.await { texture.hasFrame })
        assertEquals(listOf(true, true, false), List(3) { texture.waitForNextFrame() })
        assertTrue(TestMedia.await { threadNames().isEmpty() })
    }

    @Test
    fun swapsBrokenDecoderAndPausesAndPlays() {
        var samples = 0
        // The decoder throws on the first sample only, yet the texture must still get a frame.
        val source = VideoSource.create(TestMedia.video(3) { input, output ->
            if (samples++ == 0) throw IllegalStateException("broken decoder")
            output.put(input)
        })
        val texture = GlVideoTexture()
        texture.setSource(source, false)
        start(texture)
        assertTrue(TestMedia.await { texture.hasFrame })
        // Pausing stops the decoder, and playing from 0 restarts it.
        texture.pauseVideoAndAudio()
        assertTrue(TestMedia.await { !source.isDecoderRunning })
        texture.playVideoAndAudio(0, true)
        assertTrue(TestMedia.await { source.isDecoderRunning })
        // The decoder threads must be gone as soon as this returns, since the assertion below does
        // not wait.
        texture.stopVideoAndAudioDecoding()
        assertEquals(setOf<String>(), threadNames())
    }

    @Test
    fun pipelineEventsReachLoadOperation() = GlObject.runWithGlContext {
        val stateHandler = StateHandler(null, TestMedia.settings(TestMedia.video(3)))
        val operator = RoxOperator(stateHandler, false).apply { setExportOperations(RoxLoadOperation::class.java) }
        operator.render(true)
        val texture = (operator.operations.single() as RoxLoadOperation).sourceTileTexture
        val videoState = stateHandler[VideoState::class]
        // After seekTo, the seek time reads -1.
        videoState.seekTo(5000)
        assertEquals(-1L, videoState.seekTimeInNanoseconds)
        stateHandler[TrimSettings::class].apply { startTimeInNanoseconds = 1000; endTimeInNanoseconds = 9000 }
        videoState.stopSeek()
        // After stopSeek, the texture's frame range matches the trim window of 1000 to 9000 ns.
        assertEquals(1000L to 9000L, texture.minFrameTimeInNanoseconds to texture.maxFrameTimeInNanoseconds)

        val showState = stateHandler[EditorShowState::class]
        assertTrue(TestMedia.await { "video decoder" in threadNames() })
        // PAUSE stops the video decoder before dispatch returns, and RESUME starts it again.
        // During a permission request, PAUSE leaves it running.
        showState.dispatchEvent(EditorShowState.Event.PAUSE)
        assertEquals(setOf<String>(), threadNames())
        showState.dispatchEvent(EditorShowState.Event.RESUME)
        assertTrue(TestMedia.await { "video decoder" in threadNames() })
        showState.isPausedForPermissionRequest = true
        showState.dispatchEvent(EditorShowState.Event.PAUSE)
        assertEquals(setOf("video decoder"), threadNames())
    }

    @Test
    fun exportsVideoFrameByFrame() {
        // The encoder writes ten bytes per frame, so four frames give a 40-byte .mp4 file.
        // Progress runs from 0 to 1 without going down, and all decoder threads end afterwards.
        TestMedia.addEncoder()
        val source = TestMedia.video(4)
        val progress = mutableListOf<Float>()
        val (input, output) = TestMedia.export(TestMedia.settings(source), progress)
        assertEquals(source, input)
        assertTrue(output!!.path!!.endsWith(".mp4"))
        assertEquals(4 * 10L, File(output.path!!).length())
        assertEquals(listOf(0f, 1f), listOf(progress.first(), progress.last()))
        assertEquals(progress.sorted(), progress)
        assertTrue(TestMedia.await { threadNames().isEmpty() })
    }
}
