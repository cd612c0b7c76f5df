package ly.img.android.pesdk.backend.decoder

import android.media.MediaCodec
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri
import android.view.Surface
import java.io.IOException
import ly.img.android.IMGLY

/** Opens [uri] with the first track whose mime type starts with [mimePrefix] selected, or null without one. */
internal fun openTrack(uri: Uri, mimePrefix: String): Pair<MediaExtractor, MediaFormat>? {
    val extractor = MediaExtractor()
    extractor.setDataSource(IMGLY.appContext, uri, null)
    for (index in 0 until extractor.trackCount) {
        val format = extractor.getTrackFormat(index)
        // The first matching track wins.
        if (format.getString(MediaFormat.KEY_MIME)?.startsWith(mimePrefix) == true) {
            extractor.selectTrack(index)
            return extractor to format
        }
    }
    // Released so no extractor is left open when nothing matches.
    extractor.release()
    return null
}

/** The video track of [uri], decoded by a MediaCodec to [surface]; released parts are opened again on use. */
class VideoSource private constructor(val uri: Uri) {
    private var opened: Pair<MediaExtractor, MediaFormat>? = null
    /**
     * Throws IOException when the uri has no video track.
     */
    private val track get() = opened ?: (openTrack(uri, "video/") ?: throw IOException("No video track in $uri")).also { opened = it }
    private val format by lazy { track.second }
    private val mime by lazy { format.getString(MediaFormat.KEY_MIME)!! }
    private val candidates by lazy {
        MediaCodecList(MediaCodecList.REGULAR_CODECS).codecInfos
            .filter { !it.isEncoder && it.supportedTypes.any { type -> type.equals(mime, true) } }.map { it.name }
    }
    private var candidateIndex = 0
    private var inputDone = false

    val width by lazy { format.getInteger(MediaFormat.KEY_WIDTH) }
    val height by lazy { format.getInteger(MediaFormat.KEY_HEIGHT) }
    /**
     * 30 when the track states no frame rate.
     */
    val frameRate by lazy { if (format.containsKey(MediaFormat.KEY_FRAME_RATE)) format.getNumber(MediaFormat.KEY_FRAME_RATE)!!.toInt() else 30 }
    /**
     * 0 when the duration is unknown.
     */
    val durationInMicroseconds by lazy { if (format.containsKey(MediaFormat.KEY_DURATION)) format.getLong(MediaFormat.KEY_DURATION) else 0L }

    var surface: Surface? = null
        private set
    var currentDecoder: MediaCodec? = null
        private set
    @Volatile
    var inputAvailable = true
    @Volatile
    var outputAvailable = true
    val bufferInfo = MediaCodec.BufferInfo()
    var lastFramePresentationTimeInMicroseconds = 0L
    @Volatile
    var isDecoderRunning = true
        private set

    fun setSurface(surface: Surface) {
        this.surface = surface
    }

    /** Starts the current candidate decoder for the track, rendering to [surface]. */
    fun initDecoder(surface: Surface): MediaCodec {
        // Once the candidates run out, the platform's default decoder for the mime type is used.
        val decoder = candidates.getOrNull(candidateIndex)?.let { MediaCodec.createByCodecName(it) } ?: MediaCodec.createDecoderByType(mime)
        decoder.configure(format, surface, null, 0)
        decoder.start()
        currentDecoder = decoder
        inputAvailable = true
        outputAvailable = true
        inputDone = false
        return decoder
    }

    /**
     * Queues the next sample, or end of stream after the last one. Returns the sample size, -1 when
     * nothing was queued, and 0 only once the output has reached end of stream.
     */
    fun queueInput(decoder: MediaCodec): Int {
        if (!outputAvailable) return 0
        if (inputDone) return -1
        val index = decoder.dequeueInputBuffer(1000L)
        if (index < 0) return -1
        val extractor = track.first
        val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
        return if (size < 0) {
            // An end-of-stream marker with no data.
            decoder.queueInputBuffer(index, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
            inputDone = true
            -1
        } else {
            decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
            extractor.advance()
            // A zero-size sample still reports 1, so 0 keeps meaning end of output.
            size.coerceAtLeast(1)
        }
    }

    fun seekTo(timeInMicroseconds: Long, mode: Int) {
        track.first.seekTo(timeInMicroseconds, mode)
        // Discards buffers pending from before the seek.
        currentDecoder?.flush()
        inputDone = false
        inputAvailable = true
        outputAvailable = true
    }

    fun pause() {
        isDecoderRunning = false
    }

    fun play() {
        isDecoderRunning = true
    }

    /** Drops the current decoder; the next [initDecoder] takes the next candidate for the mime type. */
    fun swapBrokenDecoder() {
        releaseDecoder()
        candidateIndex++
    }

    private fun releaseDecoder() {
        // stop can throw in some codec states; release runs regardless.
        currentDecoder?.let { runCatching { it.stop() }; it.release() }
        currentDecoder = null
    }

    fun release() {
        releaseDecoder()
        opened?.first?.release()
        opened = null
    }

    companion object {
        fun create(uri: Uri) = VideoSource(uri)
    }
}
