package ly.img.android

import android.app.Activity
import android.graphics.Bitmap
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import java.io.File
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.manager.SettingsList
import ly.img.android.pesdk.backend.model.state.manager.StateHandler
import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource

/** Test sources: image files, and videos that Robolectric's extractor serves to passthrough codecs. */
object TestMedia {
    const val SAMPLE_SIZE = 64
    /**
     * Each video gets a new URI so tracks added for one data source never join an earlier one.
     */
    private var videoCount = 0

    fun setUp() {
        // Must run before video(), which builds its data source from IMGLY.appContext.
        IMGLY.appContext = RuntimeEnvironment.getApplication()
    }

    fun image(format: Bitmap.CompressFormat, width: Int, height: Int): Uri {
        val file = File.createTempFile("source", ".img")
        // PNG is lossless, so the quality of 90 matters only for JPEG.
        file.outputStream().use { Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(format, 90, it) }
        return Uri.fromFile(file)
    }

    /** A 32 x 24 video of [frames] samples, with an audio track when [audio]; [decoder] processes each sample. */
    fun video(frames: Int, audio: Boolean = false, decoder: ShadowMediaCodec.CodecConfig.Codec = passthrough()): Uri {
        val uri = Uri.parse("file:///videos/video${videoCount++}.mp4")
        val source = DataSource.toDataSource(IMGLY.appContext, uri)
        val format = MediaFormat.createVideoFormat("video/avc", 32, 24).apply {
            // KEY_DURATION is in microseconds: 40000 each is one frame at 25 fps, so 3 frames last
            // 120000.
            setLong(MediaFormat.KEY_DURATION, frames * 40000L)
            setInteger(MediaFormat.KEY_FRAME_RATE, 25)
        }
        // Each sample is SAMPLE_SIZE bytes, so frames * 64 bytes give exactly [frames] samples.
        ShadowMediaExtractor.addTrack(source, format, ByteArray(frames * SAMPLE_SIZE))
        ShadowMediaCodec.addDecoder("video/avc", ShadowMediaCodec.CodecConfig(SAMPLE_SIZE, SAMPLE_SIZE, decoder))
        if (audio) {
            ShadowMediaExtractor.addTrack(source, MediaFormat.createAudioFormat("audio/raw", 8000, 1), ByteArray(frames * SAMPLE_SIZE))
            ShadowMediaCodec.addDecoder("audio/raw", ShadowMediaCodec.CodecConfig(SAMPLE_SIZE, SAMPLE_SIZE, passthrough()))
        }
        return uri
    }

    /** A video/avc encoder that makes ten bytes of each frame and none of the end of stream. */
    fun addEncoder() = ShadowMediaCodec.addEncoder("video/avc", ShadowMediaCodec.CodecConfig(32 * 24 * 3 / 2, 10) { input, output ->
        if (input.hasRemaining()) output.put(ByteArray(10))
        // The whole input is consumed, including the empty end-of-stream buffer. The input size 32
        // * 24 * 3 / 2 = 1152 is one YUV 4:2:0 frame of 32 x 24.
        input.position(input.limit())
    })

    fun passthrough() = ShadowMediaCodec.CodecConfig.Codec { input, output -> output.put(input) }

    /** A SettingsList as an app fills it, with [source] to load. */
    fun settings(source: Uri?) = SettingsList().apply { getStateModel(LoadSettings::class).source = source }

    /** Exports as an app does and returns what the callback got, after the main thread ran it. */
    fun export(settings: SettingsList, progress: MutableList<Float> = mutableListOf()): Pair<Uri?, Uri?> {
        var result: Pair<Uri?, Uri?>? = null
        val saveState = settings.getStateModel(EditorSaveState::class)
        saveState.prepareOutputUri(Robolectric.buildActivity(Activity::class.java).get()) {
            saveState.saveResult(IMGLY.appContext, object : EditorSaveState.OnResultSaved {
                override fun resultSaved(stateHandler: StateHandler, inputPath: Uri?, outputPath: Uri?) {
                    // The result callback has to run on the main thread.
                    assertEquals(Looper.getMainLooper(), Looper.myLooper())
                    result = inputPath to outputPath
                }
            }) { progress += it }
        }
        // A live display exports on its GL thread.
        await { !saveState.isInExportMode }
        // Runs the callback posted to the main looper. Without this, result stays null and the !!
        // throws.
        shadowOf(Looper.getMainLooper()).idle()
        return result!!
    }

    /** Waits up to 5 s for [condition]. */
    fun await(condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + 5000
        // Polls every 5 ms. The final check is returned so callers can assert on it.
        while (!condition() && System.currentTimeMillis() < end) Thread.sleep(5)
        return condition()
    }

    /**
     * Matches threads such as "video decoder" and "audio decoder".
     */
    fun decoderThreads() = Thread.getAllStackTraces().keys.filter { it.isAlive && it.name.endsWith("decoder") }
}
