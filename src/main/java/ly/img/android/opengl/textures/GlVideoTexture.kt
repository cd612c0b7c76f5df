/*
 * Shows frames decoded from a VideoSource on this surface texture, and can play the video's audio
 * track alongside. setSource stores the sources, and once the texture is attached startDecoding
 * starts a video decoder thread and, if audio is wanted, an audio thread. The public control
 * methods never touch the decoder directly; they publish a new VideoDecoderState snapshot through
 * setVideoState, and the video loop reads that snapshot once per pass. In frame-by-frame mode,
 * waitForNextFrame and the decoder hand off each frame through the isFrameRequested and
 * isFrameRendered flags. seekLock serializes seeking, pausing and playing with the audio thread's
 * buffer filling.
 */
package ly.img.android.opengl.textures

import android.annotation.TargetApi
import android.graphics.SurfaceTexture
import android.media.MediaCodec
import android.os.Build
import android.support.annotation.RequiresApi
import android.util.Log
import android.view.Surface
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.locks.ReentrantLock
import kotlin.concurrent.withLock
import ly.img.android.pesdk.backend.decoder.AudioSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.Recyclable
import ly.img.android.pesdk.backend.model.chunk.Recycler
import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.utils.TerminableLoop
import ly.img.android.pesdk.utils.TerminableThread

/**
 * This texture allows you to decode frames from a given Video Source
 *
 */
open class GlVideoTexture constructor(
    width: Int = 1,
    height: Int = 1
) : GlSurfaceTexture(width, height), SurfaceTexture.OnFrameAvailableListener {
    /**
     * Both are null until setSource and are cleared again by onRelease and releaseSource.
     */
    private var videoSource: VideoSource? = null
    private var audioSource: AudioSource? = null

    /**
     * Both locks are fair. seekLock covers seeks, pause and play on both sources as well as each
     * audio fill, so audio is never filled while the video thread repositions a source.
     */
    private val seekLock = ReentrantLock(true)
    private val audioSeekLock = ReentrantLock(true)
    /**
     * These two flags form the frame handshake. waitForNextFrame clears isFrameRendered and raises
     * isFrameRequested; the decoder consumes the request in videoFrameIsRepresentativeYet and sets
     * isFrameRendered at the end of a pass.
     */
    private val isFrameRendered = AtomicBoolean(false)
    private val isFrameRequested = AtomicBoolean(false)
    /**
     * Callers replace this reference through setVideoState, while the decoder thread writes seek,
     * presentation-time and key-frame fields into whichever snapshot it currently holds.
     */
    private var videoDecoderState = VideoDecoderState()

    /**
     * Set this callback to get informed if the next video frame is ready
     */
    var onUpdate: (() -> Unit)? = null
    /**
     * Turning audio on while no audio thread will stay running starts a new one before the field
     * is stored; the audio loop keeps running only while this property is true.
     */
    private var playAudio = false
        set(value) {
            if (value && !playAudio && !isAudioDecoderRunning()) {
                val audioDecoderThread = TerminableThread("audio decoder", audioDecoderRunnable)
                audioDecoderThread.start()
                currentAudioDecoderThread = audioDecoderThread
            }
            field = value
        }

    /**
     * This flag is written by the decoder thread and read by waitForNextFrame and by the audio
     * thread. It is true only while the decoder has a surface and expects more output.
     */
    @Volatile
    private var nextFrameAvailable = false
    /**
     * One runnable instance of each kind is reused for every thread started, so each restart runs
     * against the current fields.
     */
    private val videoDecoderRunnable = DoExtractVideoFrames()
    private val audioDecoderRunnable = DoExtractAudioFrames()

    /**
     * These are kept so the class can tell whether a decoder is running and can terminate it.
     */
    private var currentVideoDecoderThread: TerminableThread? = null
    private var currentAudioDecoderThread: TerminableThread? = null

    /**
     * Return true if the current frame is a key frame
     */
    val isKeyFrame: Boolean
        get() = videoDecoderState.isKeyFrame

    /**
     * Get the presentation time in nanoseconds of the last decoded frame
     */
    val presentationTimeInNanoseconds: Long
        get() = videoDecoderState.presentationTimeInNanoseconds

    /**
     * Returns the min frame time in nanoseconds
     */
    var minFrameTimeInNanoseconds: Long
        get() = videoDecoderState.minFrameTimeInNanoseconds
        set(value) = setVideoState { minFrameTimeInNanoseconds = value }

    /**
     * Returns the max frame time in nanoseconds
     */
    var maxFrameTimeInNanoseconds: Long
        get() = videoDecoderState.maxFrameTimeInNanoseconds
        set(value) = setVideoState { maxFrameTimeInNanoseconds = value }

    /**
     * Decoding waits for attachment because the decoder thread needs the texture's surface. The
     * listener makes every decoded frame reach onUpdate.
     */
    override fun onAttach(handle: Int) {
        super.onAttach(handle)
        if (videoSource != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            startDecoding()
        }
        surfaceTexture?.setOnFrameAvailableListener(this)
    }

    /**
     * The listener is removed first so no further updates are delivered. The threads are then
     * asked to stop before the sources are released and cleared.
     */
    override fun onRelease() {
        surfaceTexture?.setOnFrameAvailableListener(null)
        currentAudioDecoderThread?.terminateAsync()
        currentAudioDecoderThread = null
        currentVideoDecoderThread?.terminateAsync()
        currentVideoDecoderThread = null
        videoSource?.release()
        audioSource?.release()
        videoSource = null
        audioSource = null
        super.onRelease()
    }

    /**
     * A missing thread counts as not running, and so does one that does not report it will stay
     * running.
     */
    private fun isVideoDecoderRunning() = currentVideoDecoderThread?.willStayRunning() == true
    private fun isAudioDecoderRunning() = currentAudioDecoderThread?.willStayRunning() == true

    /**
     * A video thread is started only when none is running, and an audio thread is started only
     * together with it and only when playAudio is set. If the video thread crashes, its handler
     * logs the error and restarts decoding through excludeCodecAndRestart.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun startDecoding() {
        if (!isVideoDecoderRunning()) {
            val newThread = TerminableThread("video decoder", videoDecoderRunnable)
            newThread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, throwable ->
                Log.e(TAG, "Video thread crashed, retry decoding with other decoder", throwable)
                excludeCodecAndRestart()
            }
            newThread.start()
            currentVideoDecoderThread = newThread
            if (playAudio && !isAudioDecoderRunning()) {
                val audioDecoderThread = TerminableThread("audio decoder", audioDecoderRunnable)
                audioDecoderThread.start()
                currentAudioDecoderThread = audioDecoderThread
            }
        }
    }

    /**
     * This is copy-on-write: it takes a pooled copy of the current state, applies the block, then
     * swaps the reference. The decoder loop therefore keeps one snapshot for a whole pass and sees
     * the change on its next pass.
     */
    private fun setVideoState(changeValueBlock: VideoDecoderState.() -> Unit) {
        val decoderState = VideoDecoderState.obtain(videoDecoderState)
        decoderState.changeValueBlock()
        videoDecoderState = decoderState
    }

    private fun frameTimeInNanoseconds(): Long = 1000000000L / videoSource!!.frameRate

    /**
     * It calls swapBrokenDecoder on the source and then starts a fresh decoder thread.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    private fun excludeCodecAndRestart() {
        videoSource?.swapBrokenDecoder()
        startDecoding()
    }

    /**
     * Release all references to the current [VideoSource] and the [AudioSource]
     */
    open fun releaseSource() {
        // Unlike stopVideoAndAudioDecoding, this method does not terminate the decoder threads.
        audioSource?.release()
        audioSource = null
        videoSource?.release()
        videoSource = null
    }

    /**
     * Call this to set a new given [VideoSource] source.
     *
     * @param videoSource the source that is used
     * @param playAudio if true the audio track of the given video should be played
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun setSource(videoSource: VideoSource, playAudio: Boolean = true) {
        // The old threads and sources are stopped before anything is replaced.
        stopVideoAndAudioDecoding()
        this.videoSource = videoSource
        this.audioSource = try {
            AudioSource.create(videoSource).apply {
                setPlayAsOutput(playAudio)
            }.takeIf { it.hasAudio() }
        } catch (ignored: Exception) {
            ignored.printStackTrace()
            null
        }
        // Audio plays only if requested and the track exists; a source without audio is dropped
        // and an exception while creating it leaves video only. It is set after the source is
        // stored, since it may start the audio thread, which reads the source at once.
        this.playAudio = playAudio && audioSource != null

        // When the texture is not attached yet, onAttach starts decoding later.
        if (isAttached) {
            startDecoding()
        }
    }

    /**
     * SurfaceTexture calls this when a released output buffer arrives; it only notifies the
     * listener.
     */
    override fun onFrameAvailable(surfaceTexture: SurfaceTexture) {
        onUpdate?.invoke()
    }

    /**
     * Start frame by frame mode
     *
     * @param startAtNanosecond start presentation time in nanoseconds
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun startFrameByFrameMode(startAtNanosecond: Long) {
        // Frame-by-frame mode is neither stream mode nor paused. The loop seeks to the start time,
        // and every later frame waits for a request from waitForNextFrame. The request is raised
        // here so that the first frame does not wait. Clearing playAudio ends the audio loop.
        setVideoState {
            this.startAtNanosecond = startAtNanosecond
            isInStreamMode = false
            seekTimeInNanos = startAtNanosecond
            presentationTimeInNanoseconds = startAtNanosecond
            isInTemporalPausedMode = false
        }
        playAudio = false
        audioSource?.setPlayAsOutput(false)
        isFrameRequested.set(true)
    }

    /**
     * Starts seek mode
     */
    open fun seekStart() {
        // Seek mode renders the first frame at or after the seek time without waiting for the
        // clock. It also keeps seekTimeInNanos set, so every pass seeks to it again. Idle passes
        // sleep SEEK_WAIT.
        setVideoState {
            temporalWaitTime = SEEK_WAIT
            isInSeekMode = true
        }
    }

    /**
     * Stops seek mode
     */
    open fun seekStop() {
        // Without seek mode, the next pass uses a pending seek time once and then resets it to -1.
        setVideoState { isInSeekMode = false }
    }

    /**
     * Use this if you want to stop the video
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun stopVideo() {
        // While paused, with no seek pending and seek mode off, each pass only sleeps PAUSE_WAIT,
        // and the clock returns the frozen presentation time.
        setVideoState {
            temporalWaitTime = PAUSE_WAIT
            isInTemporalPausedMode = true
        }
    }

    /**
     * Use this if you want to resume the video after it was pause by [stopVideo]
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun startVideo() {
        // Clearing both modes sends the loop back to decoding in the current stream or
        // frame-by-frame mode.
        setVideoState {
            temporalWaitTime = SEEK_WAIT
            isInSeekMode = false
            isInTemporalPausedMode = false
        }
    }

    /**
     * Stream mode decodes the frames along the playback time and plays the audio.
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun startStreamMode() {
        // playAudio is this class's property, not a state field, so setting it may start the audio
        // thread.
        setVideoState {
            playAudio = true
            isInStreamMode = true
        }
    }

    /**
     * Seeks to a new position
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun seekTo(startAtNanosecond: Long) {
        // The decoder picks up the new seek time on its next pass.
        setVideoState { seekTimeInNanos = startAtNanosecond }
    }

    /**
     * Stop decoding an exit the decoder threads
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun stopVideoAndAudioDecoding() {
        // Taking seekLock waits for any audio fill in progress to finish, and once the flag is
        // cleared the audio loop starts no new fill. The cleared flag also ends the video loop.
        seekLock.withLock {
            nextFrameAvailable = false
        }
        // Both threads are terminated before the sources are released.
        currentVideoDecoderThread?.terminateSync()
        currentAudioDecoderThread?.terminateSync()
        videoSource?.release()
        audioSource?.release()
    }

    /**
     * Pause the video and the audio
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun pauseVideoAndAudio() {
        // The decoder loop consumes these flags at the end of its next pass and pauses both
        // sources under seekLock.
        shouldPlay.set(false)
        shouldPause.set(true)
    }

    /**
     * Jump to a given timestamp and pause or play from there depending on the [isPlaying] boolean
     */
    @RequiresApi(Build.VERSION_CODES.JELLY_BEAN)
    open fun playVideoAndAudio(atNanosecond: Long, isPlaying: Boolean) {
        // The flags are set before startDecoding so that a newly started thread sees them; the
        // seek is published afterwards.
        shouldPause.set(!isPlaying)
        shouldPlay.set(isPlaying)
        startDecoding()
        setVideoState { seekTimeInNanos = atNanosecond }
    }

    /**
     * This blocks the calling thread and start waiting for the decoder to produce a next frame
     */
    open fun waitForNextFrame(): Boolean {
        // When frames are available, this method raises a request and polls every 1 ms until the
        // decoder signals a finished pass. If a frame-by-frame pass finds no frame,
        // nextFrameAvailable becomes false while the request stays raised, so the method returns
        // false.
        if (nextFrameAvailable) {
            isFrameRendered.set(false)
            isFrameRequested.set(true)
            while (!isFrameRendered.get()) {
                Thread.sleep(1)
            }
            // A frame that took the request counts, even when the decoder reached the end right after it.
            return nextFrameAvailable || !isFrameRequested.get()
        }
        // When no decoder is producing frames, the method returns false at once without waiting.
        return nextFrameAvailable
    }


    /**
     * startTime is the zero point of the wall clock used when no audio plays. It is reset when
     * decoding begins and shifted when the stream loops back.
     */
    private var startTime = System.nanoTime()

    private var lastFramePullID = 0
    private var lastFramePulls = longArrayOf()

    /**
     * The clock comes from one of three sources. While paused it is the frozen presentation time,
     * while audio plays it is the audio play position, and otherwise it is wall time since
     * startTime. For example, with startTime set 2 s ago and no audio, the clock reads
     * 2,000,000,000 ns.
     */
    private fun getCurrentTimeInNanoseconds(): Long {
        val audioSource = audioSource
        return if (videoDecoderState.isInTemporalPausedMode) {
            videoDecoderState.presentationTimeInNanoseconds
        } else if (playAudio && audioSource != null) {
            audioSource.playTimeInNanoseconds
        } else {
            System.nanoTime() - startTime
        }
    }

    /**
     * A decoded frame may be shown immediately in paused or seek mode, and in stream mode once the
     * clock reaches its time. A frame before startAtNanosecond passes at once, so a frame at 4.96
     * s passes when the start is 5 s. Any other frame waits for a request, which compareAndSet
     * consumes, so one request releases one frame.
     */
    private fun videoFrameIsRepresentativeYet(videoDecoderState: VideoDecoderState, nextVideoPresentationTime: Long) = when {
        videoDecoderState.isInTemporalPausedMode || videoDecoderState.isInSeekMode -> true
        videoDecoderState.isInStreamMode -> getCurrentTimeInNanoseconds() >= nextVideoPresentationTime
        nextVideoPresentationTime < videoDecoderState.startAtNanosecond -> true
        else -> isFrameRequested.compareAndSet(true, false)
    }

    /**
     * pauseVideoAndAudio and playVideoAndAudio set these flags, and the decoder loop consumes each
     * one once with compareAndSet.
     */
    private var shouldPause = AtomicBoolean(false)
    private var shouldPlay = AtomicBoolean(false)

    /**
     * This is the body of the video decoder thread.
     */
    private inner class DoExtractVideoFrames : Function1<TerminableLoop, Unit> {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        override operator fun invoke(loop: TerminableLoop) {
            // The source is captured once for the thread's lifetime; setSource stops the thread
            // before replacing it.
            val videoSource = videoSource ?: return
            setSize(videoSource.width, videoSource.height)

            var videoTextureTarget: Surface? = null

            // The loop polls every 1 ms for the texture's surface and gives up if the thread is
            // terminated first.
            while (loop.isAlive && videoTextureTarget == null) {
                videoTextureTarget = surface
                if (videoTextureTarget == null) {
                    Thread.sleep(1)
                }
            }

            if (videoTextureTarget == null) {
                return
            }

            // Once the decoder outputs into the surface, opening the loop also lets the audio
            // thread fill, and the wall clock starts here.
            videoSource.setSurface(videoTextureTarget)
            nextFrameAvailable = true
            startTime = System.nanoTime()

            while (loop.isAlive && nextFrameAvailable) {
                if (nextFrameAvailable) {
                    // The snapshot is read once per pass, so changes made through setVideoState
                    // take effect on the next pass.
                    val videoDecoderState = videoDecoderState
                    // Frame by frame mode is neither streaming nor paused; there a failure to
                    // produce a frame ends the decoder thread.
                    val frameByFrameMode = !videoDecoderState.isInStreamMode && !videoDecoderState.isInTemporalPausedMode
                    // A pending seek is used once, except in seek mode, which keeps it.
                    val seekTimeInNanos = videoDecoderState.seekTimeInNanos
                    if (videoDecoderState.isInSeekMode.not()) {
                        videoDecoderState.seekTimeInNanos = -1
                    }

                    // Both sources seek in microseconds under seekLock; for example, 2,500,000,000
                    // ns becomes 2,500,000 µs.
                    if (seekTimeInNanos >= 0) {
                        videoDecoderState.presentationTimeInNanoseconds = seekTimeInNanos
                        seekLock.withLock {
                            videoSource.seekTo(seekTimeInNanos / 1000, 0)

                            audioSource?.seekTo(seekTimeInNanos / 1000, 0)
                        }
                    }

                    // The loop decodes only while the decoder runs, and then only when not paused,
                    // in seek mode, or with a seek pending; otherwise it sleeps.
                    if (videoSource.isDecoderRunning && (!videoDecoderState.isInTemporalPausedMode || videoDecoderState.isInSeekMode || seekTimeInNanos >= 0)) {
                        var nextVideoPresentationTime = -1L

                        // The lower bound is the seek target in paused or seek mode and the min
                        // frame time otherwise, converted to µs. Frames before it are dropped
                        // without rendering.
                        val desiredPresentationTimeUs = when {
                            videoDecoderState.isInTemporalPausedMode -> seekTimeInNanos
                            videoDecoderState.isInSeekMode -> seekTimeInNanos
                            else -> videoDecoderState.minFrameTimeInNanoseconds
                        } / 1000
                        // In paused or seek mode the upper bound is 0, which beforeEndFillScreen
                        // treats as no limit.
                        val maxFrameTimeUs = when {
                            videoDecoderState.isInTemporalPausedMode -> 0
                            videoDecoderState.isInSeekMode -> 0
                            else -> videoDecoderState.maxFrameTimeInNanoseconds
                        } / 1000

                        lastFramePullID++

                        nextFrameAvailable = run decodeNextFrame@{
                            if (!videoSource.isDecoderRunning) {
                                return@decodeNextFrame true
                            }

                            // The block reuses the current decoder or creates one that outputs to
                            // the source's surface.
                            val decoder = videoSource.currentDecoder ?: videoSource.initDecoder(videoSource.surface
                                    ?: throw RuntimeException("you need to setSurface first"))

                            var frameReached = false

                            // @Note: We don't need a blocker here because decoder.dequeueX has one build in
                            while (!frameReached && videoSource.inputAvailable) {

                                // input is available
                                val result = videoSource.queueInput(decoder)
                                // A zero result from queueInput clears inputAvailable, which ends
                                // the feed loop after this round.
                                videoSource.inputAvailable = result != 0
                                if (videoSource.outputAvailable) {
                                    val lastFrameBeforeUs = maxFrameTimeUs.butMax(videoSource.durationInMicroseconds)

                                    // Decoded data from the decoder.
                                    val decoderStatus = decoder.dequeueOutputBuffer(videoSource.bufferInfo, 1000L)
                                    videoSource.outputAvailable = if (decoderStatus >= 0) {
                                        videoSource.lastFramePresentationTimeInMicroseconds = videoSource.bufferInfo.presentationTimeUs

                                        // For a window of 2,000,000–4,000,000 µs, a frame at
                                        // 1,966,000 µs is dropped and one at 2,000,000 µs is
                                        // rendered. A frame at 4,033,000 µs is dropped and also
                                        // ends output. Empty buffers are never rendered.
                                        val afterStartFillScreen = desiredPresentationTimeUs < 0 || videoSource.bufferInfo.presentationTimeUs >= desiredPresentationTimeUs
                                        val beforeEndFillScreen = lastFrameBeforeUs <= 0 || videoSource.bufferInfo.presentationTimeUs <= lastFrameBeforeUs
                                        val doRender = videoSource.bufferInfo.size != 0 && afterStartFillScreen && beforeEndFillScreen

                                        // The partial-frame flag exists only from Android O;
                                        // partial frames are rendered but do not count as the
                                        // reached frame.
                                        val isPartialFrame = if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                                            false
                                        } else {
                                            videoSource.bufferInfo.flags and MediaCodec.BUFFER_FLAG_PARTIAL_FRAME != 0
                                        }

                                        // Releasing a buffer with render set to true sends it to
                                        // the surface, which leads to onFrameAvailable.
                                        decoder.releaseOutputBuffer(decoderStatus, doRender)

                                        if (doRender && !isPartialFrame) {
                                            val bufferInfo = videoSource.bufferInfo
                                            frameReached = true

                                            // The key-frame flag is read only from Lollipop on and
                                            // is false below it.
                                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                                videoDecoderState.isKeyFrame = bufferInfo.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0
                                            } else {
                                                videoDecoderState.isKeyFrame = false
                                            }
                                            if (videoDecoderState.presentationTimeInNanoseconds == bufferInfo.presentationTimeUs * 1000) {
                                                Log.i("IMGLY", "Decoding same frame as before")
                                            }
                                            // We have decode the desired new frame
                                            nextVideoPresentationTime = bufferInfo.presentationTimeUs * 1000
                                        }

                                        // Whether we have more output
                                        videoSource.bufferInfo.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM == 0 && beforeEndFillScreen
                                    } else {
                                        // Whether we have more output
                                        true
                                    }

                                    // After a rendered frame the block yields outputAvailable,
                                    // which is false at end of stream or past the upper bound.
                                    if (frameReached || videoSource.outputAvailable.not()) {
                                        return@decodeNextFrame videoSource.outputAvailable
                                    }
                                } else {
                                    // default case
                                    return@decodeNextFrame false
                                }
                            }

                            // If input runs out before a frame is reached, the block reports no
                            // further output.
                            false
                        }

                        // When a frame-by-frame pass finds no frame, the thread ends after
                        // signalling the waiter so waitForNextFrame stops polling.
                        if (frameByFrameMode && nextVideoPresentationTime < 0) {
                            nextFrameAvailable = false
                            isFrameRendered.set(true)
                            return
                        }
                        invalidateSurface()
                        // The loop spins until the frame may be shown and leaves early when the
                        // thread is terminated, leaving the presentation time unchanged.
                        if (!videoDecoderState.isInTemporalPausedMode && !videoDecoderState.isInSeekMode) {
                            run waitForFrame@{
                                do {
                                    if (!loop.isAlive) {
                                        return@waitForFrame
                                    }
                                } while (!videoFrameIsRepresentativeYet(videoDecoderState, nextVideoPresentationTime))
                                videoDecoderState.presentationTimeInNanoseconds = nextVideoPresentationTime
                            }
                        } else {
                            videoDecoderState.presentationTimeInNanoseconds = nextVideoPresentationTime
                        }

                        // When output has ended and loopVideo is set, the clock is shifted so it
                        // reads the min frame time, both sources seek back, and decoding
                        // continues. For example, with a min frame time of 1 s, startTime becomes
                        // now minus 1,000,000,000 ns.
                        if (videoDecoderState.isInStreamMode) {
                            if (videoDecoderState.loopVideo && !nextFrameAvailable) {
                                startTime = System.nanoTime() - videoDecoderState.minFrameTimeInNanoseconds
                                videoDecoderState.presentationTimeInNanoseconds = videoDecoderState.minFrameTimeInNanoseconds
                                seekLock.withLock {
                                    videoSource.seekTo(videoDecoderState.minFrameTimeInNanoseconds / 1000, 0)
                                    audioSource?.seekTo(videoDecoderState.minFrameTimeInNanoseconds / 1000, 0)
                                }
                                nextFrameAvailable = true
                            }
                        } else {
                            // Outside stream mode, every pass that decodes signals
                            // waitForNextFrame.
                            isFrameRendered.set(true)
                        }
                    } else {
                        // Idle passes sleep PAUSE_WAIT while paused and SEEK_WAIT after seeking
                        // has ended.
                        Thread.sleep(videoDecoderState.temporalWaitTime)
                    }

                } else {
                    return
                }
                // Pending pause and play requests are applied once after each pass, under
                // seekLock.
                if (shouldPause.compareAndSet(true, false)) {
                    seekLock.withLock {
                        videoSource.pause()
                        audioSource?.pause()
                    }
                }
                if (shouldPlay.compareAndSet(true, false)) {
                    seekLock.withLock {
                        videoSource.play()
                        audioSource?.play()
                    }
                }
            }

            // When video decoding ends, the audio thread is also stopped.
            currentAudioDecoderThread?.terminateSync()
        }
    }

    /**
     * The audio thread loops while it is alive and playAudio is set. It fills the audio track only
     * while not paused, while video frames are available and while the audio decoder runs, holding
     * seekLock and then audioSeekLock.
     */
    private inner class DoExtractAudioFrames : Function1<TerminableLoop, Unit> {
        override operator fun invoke(loop: TerminableLoop) {
            val asource = audioSource ?: return
            while (loop.isAlive && playAudio) {
                seekLock.withLock {
                    val videoDecoderState = videoDecoderState
                    if (videoDecoderState.isInTemporalPausedMode.not()
                            && nextFrameAvailable
                            && asource.isDecoderRunning) {
                        audioSeekLock.withLock {
                            asource.fillAudioTrackBuffer()
                        }
                    }
                }
            }
        }
    }

    /**
     * This is one immutable-by-convention snapshot of the playback settings, pooled through its
     * companion Recycler.
     */
    internal class VideoDecoderState : Recyclable {
        var loopVideo = true
        var isKeyFrame = false
        var isInSeekMode = false
        var isInStreamMode = true
        /**
         * A value of -1 means no seek is pending; any value of 0 or more is a seek target in ns.
         */
        var seekTimeInNanos = -1L
        /**
         * This is the sleep time in ms for a pass that does not decode.
         */
        var temporalWaitTime = SEEK_WAIT
        var startAtNanosecond = 0L
        var isInTemporalPausedMode = false
        var minFrameTimeInNanoseconds = 0L
        /**
         * A value of 0 or less sets no upper bound on rendered frames.
         */
        var maxFrameTimeInNanoseconds = 0L
        var presentationTimeInNanoseconds = 0L

        override var alsoRecyclable: Recyclable? = null

        /**
         * Every setting is copied; alsoRecyclable is left alone.
         */
        fun set(decoderState: VideoDecoderState) {
            loopVideo = decoderState.loopVideo
            isKeyFrame = decoderState.isKeyFrame
            isInSeekMode = decoderState.isInSeekMode
            isInStreamMode = decoderState.isInStreamMode
            seekTimeInNanos = decoderState.seekTimeInNanos
            temporalWaitTime = decoderState.temporalWaitTime
            startAtNanosecond = decoderState.startAtNanosecond
            isInTemporalPausedMode = decoderState.isInTemporalPausedMode
            minFrameTimeInNanoseconds = decoderState.minFrameTimeInNanoseconds
            maxFrameTimeInNanoseconds = decoderState.maxFrameTimeInNanoseconds
            presentationTimeInNanoseconds = decoderState.presentationTimeInNanoseconds
        }

        companion object : Recycler<VideoDecoderState>(5, { VideoDecoderState() }) {
            // The method takes a pooled instance and fills it with a copy of the given state.
            fun obtain(decoderState: VideoDecoderState): VideoDecoderState {
                return super.obtain().also { it.set(decoderState) }
            }
        }

        /**
         * Recycling returns this snapshot to the companion pool.
         */
        override fun recycle() = Companion.recycle(this)
    }

    companion object {
        const val TAG = "PESDK-Video-Decoder"
        /**
         * The idle sleep is 1000 ms while paused and 30 ms after seeking.
         */
        const val PAUSE_WAIT = 1000L
        const val SEEK_WAIT = 30L

        private const val DEBUG_FPS = false
    }
}
