/*
 * Decodes the audio track of a video's uri through a MediaCodec, one step per fillAudioTrackBuffer
 * call, and writes the PCM to a streaming AudioTrack; both are made on first need. The extractor
 * from openTrack is cached in opened, and after release the next use opens everything again.
 * seekTo flushes decoder and AudioTrack and records the seek time and head position, which
 * playTimeInNanoseconds combines. pause and play set isDecoderRunning, which also decides whether
 * a new or flushed AudioTrack starts playing.
 */
package ly.img.android.pesdk.backend.decoder

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.net.Uri

/** The audio track of a video, decoded step by step into an AudioTrack; released parts are opened again on use. */
class AudioSource private constructor(private val uri: Uri) {
    private var opened: Pair<MediaExtractor, MediaFormat>? = null
    private val track get() = opened ?: openTrack(uri, "audio/")?.also { opened = it }
    /**
     * Checked once: the answer stays the same after a release.
     */
    private val hasTrack by lazy { track != null }
    private var decoder: MediaCodec? = null
    private var audioTrack: AudioTrack? = null
    private val bufferInfo = MediaCodec.BufferInfo()
    private var playAsOutput = false
    private var inputDone = false
    private var outputDone = false
    private var seekTimeInMicroseconds = 0L
    private var playbackHeadAtSeek = 0L

    @Volatile
    var isDecoderRunning = true
        private set

    /** The playback head of the track plus the time of the last seek. */
    val playTimeInNanoseconds: Long
        get() {
            // Frames played since the seek, divided by the sample rate; e.g. 22050 frames at 44100
            // Hz give 500000000 ns.
            val played = audioTrack?.let { (it.playbackHeadPosition - playbackHeadAtSeek) * 1000000000L / it.sampleRate } ?: 0L
            return seekTimeInMicroseconds * 1000 + played
        }

    fun hasAudio() = hasTrack

    /** Whether decoded samples go to the AudioTrack. */
    fun setPlayAsOutput(playAsOutput: Boolean) {
        this.playAsOutput = playAsOutput
    }

    fun seekTo(timeInMicroseconds: Long, mode: Int) {
        track?.first?.seekTo(timeInMicroseconds, mode)
        decoder?.flush()
        audioTrack?.apply {
            pause()
            flush()
            // Recording the head here lets playTimeInNanoseconds count only frames played since
            // this seek.
            playbackHeadAtSeek = playbackHeadPosition.toLong()
            if (isDecoderRunning) play()
        }
        seekTimeInMicroseconds = timeInMicroseconds
        inputDone = false
        outputDone = false
    }

    /** One step: queues a sample, takes decoded output and writes it to the AudioTrack. */
    fun fillAudioTrackBuffer() {
        val (extractor, format) = track ?: return
        val decoder = decoder ?: MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!).apply {
            configure(format, null, null, 0)
            start()
            decoder = this
        }
        if (!inputDone) {
            val index = decoder.dequeueInputBuffer(1000L)
            if (index >= 0) {
                val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                // A negative size means no samples are left; it is queued as an empty
                // end-of-stream buffer, and the sample time is coerced because it is negative
                // then.
                inputDone = size < 0
                decoder.queueInputBuffer(index, 0, size.coerceAtLeast(0), extractor.sampleTime.coerceAtLeast(0),
                    if (inputDone) MediaCodec.BUFFER_FLAG_END_OF_STREAM else 0)
                extractor.advance()
            }
        }
        val index = decoder.dequeueOutputBuffer(bufferInfo, 1000L)
        if (index >= 0) {
            // Without playAsOutput the decoded samples are still taken and released, only not
            // written.
            if (playAsOutput && bufferInfo.size > 0) {
                output(format).write(decoder.getOutputBuffer(index)!!, bufferInfo.size, AudioTrack.WRITE_BLOCKING)
            }
            decoder.releaseOutputBuffer(index, false)
            outputDone = bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0
        } else if (outputDone) {
            // Once output has ended and nothing comes back, each call sleeps 10 ms instead of
            // returning at once.
            Thread.sleep(10)
        }
    }

    @Suppress("DEPRECATION")
    private fun output(format: MediaFormat) = audioTrack ?: run {
        val sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE)
        val channels = if (format.getInteger(MediaFormat.KEY_CHANNEL_COUNT) == 1) AudioFormat.CHANNEL_OUT_MONO else AudioFormat.CHANNEL_OUT_STEREO
        // Uses the minimum buffer size for 16-bit PCM; any channel count other than 1 plays as
        // stereo.
        val bufferSize = AudioTrack.getMinBufferSize(sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT)
        AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channels, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM).also {
            if (isDecoderRunning) it.play()
            // A new track's head starts at 0, so the seek baseline starts there too.
            playbackHeadAtSeek = 0L
            audioTrack = it
        }
    }

    fun pause() {
        isDecoderRunning = false
        audioTrack?.pause()
    }

    fun play() {
        isDecoderRunning = true
        audioTrack?.play()
    }

    fun release() {
        // A failing stop is caught so release still runs.
        decoder?.let { runCatching { it.stop() }; it.release() }
        decoder = null
        audioTrack?.release()
        audioTrack = null
        opened?.first?.release()
        opened = null
    }

    companion object {
        fun create(videoSource: VideoSource) = AudioSource(videoSource.uri)
    }
}
