package ly.img.android.pesdk.backend.operator.rox

import android.net.Uri
import android.opengl.GLES20
import android.support.annotation.WorkerThread

import java.util.concurrent.atomic.AtomicBoolean

import kotlin.math.min
import kotlin.math.roundToInt

import ly.img.android.R
import ly.img.android.opengl.canvas.GlObject
import ly.img.android.opengl.textures.GlFrameBufferTexture
import ly.img.android.opengl.textures.GlSourceTileTexture
import ly.img.android.opengl.textures.GlTexture
import ly.img.android.pesdk.annotations.OnEvent
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.chunk.MultiRect
import ly.img.android.pesdk.backend.model.state.EditorSaveState
import ly.img.android.pesdk.backend.model.state.EditorShowState
import ly.img.android.pesdk.backend.model.state.LoadSettings
import ly.img.android.pesdk.backend.model.state.LoadState
import ly.img.android.pesdk.backend.model.state.TrimSettings
import ly.img.android.pesdk.backend.model.state.VideoState
import ly.img.android.pesdk.backend.operator.rox.models.Requested
import ly.img.android.pesdk.kotlin_extension.butMin
import ly.img.android.pesdk.utils.clamp

/**
 * Roxor operator that loads the source of an image or a video.
 * It also updates [VideoState].
 */
open class RoxLoadOperation : RoxGlOperation() {
  private val loadState: LoadState by lazy { stateHandler.getStateModel(LoadState::class.java) }
  private val videoState: VideoState by lazy { stateHandler.getStateModel(VideoState::class.java) }
  private val trimSettings: TrimSettings by lazy { stateHandler.getStateModel(TrimSettings::class.java) }
  private val loadSettings: LoadSettings by lazy { stateHandler.getStateModel(LoadSettings::class.java) }
  private val saveState: EditorSaveState by lazy { stateHandler.getStateModel(EditorSaveState::class.java) }
  private val showState: EditorShowState by lazy { stateHandler.getStateModel(EditorShowState::class.java) }

  /** Used to compare if the source has changed */
  private var sourceUri: Uri? = null

  /** Holds the buffer for images and the decoded frames of any video. */
  lateinit var sourceTileTexture: GlSourceTileTexture

  /** A tile size texture that will be used as result of this operation */
  private val requestedTexture by SetupInit { GlFrameBufferTexture() }

  override val estimatedMemoryConsumptionFactor: Float
    get() = 1F

  private val waitForNextVideoFrame = AtomicBoolean(false)


  override fun glSetup(): Boolean {
    // Setup runs again after the GL context is rebuilt; the tile texture and its decoder survive
    // that, so they are only created the first time.
    val needSetup = !(::sourceTileTexture.isInitialized)
    if (needSetup) {
      sourceTileTexture = GlSourceTileTexture()
      sourceTileTexture.onUpdate = {
        if (!saveState.isInExportMode) flagAsDirty()
      }
      sourceTileTexture.setTimeRange(
        trimSettings.startTimeInNanoseconds,
        trimSettings.endTimeInNanoseconds)
      // The current playback time may lie outside a trim range changed while the editor was not
      // set up, so it is clamped into the range before decoding starts.
      sourceTileTexture.setVideoAndAudioFrame(
        clamp(videoState.presentationTimeInNanoseconds,
          trimSettings.startTimeInNanoseconds,
          trimSettings.endTimeInNanoseconds),
        videoState.isPlaying)
    }

    // The preview texture is bound to the GL context, so a rebuilt context gets its own. It is 72
    // density-independent pixels square; at a density of 2.5 that is 180 by 180 pixels.
    if (needSetup || previewTexture == null) {
      previewTexture = GlFrameBufferTexture((72 * uiDensity).roundToInt(), (72 * uiDensity).roundToInt()).apply {
        setBehave(GLES20.GL_LINEAR)
      }
    }

    // Without source info no texture can be filled, so setup reports failure and is tried again
    // later.
    return if (loadState.isSourceInfoReady) {
      uploadImageToTexture()

      if (saveState.isInExportMode) {
        // Export decodes every frame in order instead of following real playback time.
        sourceTileTexture.startFrameByFrameMode(videoState.presentationTimeInNanoseconds)
      }
      true
    } else {
      false
    }
  }

  override fun onRelease() {
    super.onRelease()
    if (::sourceTileTexture.isInitialized) {
      sourceTileTexture.stopVideoAndAudioDecoding()
    }
  }

  override fun doOperation(requested: Requested): GlTexture? {
    if (requested.isPreviewMode.not()) {
      // A source may have become ready after setup, so it is loaded lazily before the first full
      // render.
      if (sourceTileTexture.hasSource().not()) {
        uploadImageToTexture()
      }

      // compareAndSet consumes one frame request from onVideoExportRequestNextFrame exactly once,
      // even if a render pass runs several times; a second request before the pass still waits for
      // only one frame.
      if (waitForNextVideoFrame.compareAndSet(true, false)) {
        videoState.hasNextFrame = sourceTileTexture.waitForNextFrame()
      }
    }

    // update states
    videoState.presentationTimeInNanoseconds = sourceTileTexture.presentationTimeInNanoseconds
    videoState.isKeyFrame = sourceTileTexture.isKeyFrame

    // load and return texture
    requestedTexture.changeSize(requested.width, requested.height)
    val isComplete = sourceTileTexture.loadBufferedTexture(
      requested.region, requestedTexture, requested.isPreviewMode.not())
    // Buffered tiles that are not decoded yet leave the result incomplete, so another pass is
    // requested.
    if (!isComplete) {
      flagAsIncomplete()
    }

    // update preview Texture
    if (requested.isPreviewMode) {
      // The square takes the smaller side of the requested region, e.g. 400 by 300 becomes 300 by
      // 300.
      val previewRegion = MultiRect.obtain(requested.region).apply {
        // make square
        val size = min(width, height)
        setSize(size, size, null)
      }
      sourceTileTexture.loadBufferedTexture(
        previewRegion, previewTexture!!, false)
      // The pooled rect is returned after use; it must not be touched afterwards.
      previewRegion.recycle()
    }

    if (!canCache) {
      flagAsDirty()
    }

    return requestedTexture
  }

  /**
   * Stop video and audio decoding, unless exporting or paused for a permission request.
   */
  @OnEvent(EditorShowState.Event.PAUSE)
  open fun editorPause() {
    // Decoding keeps running during export and during a permission dialog, because both end
    // without the user leaving the edit.
    if (::sourceTileTexture.isInitialized
      && saveState.isInExportMode.not()
      && showState.isPausedForPermissionRequest.not()) {
      sourceTileTexture.stopVideoAndAudioDecoding()
    }
  }

  /**
   * Restart video decoding by jump to current playing time
   */
  @OnEvent(EditorShowState.Event.RESUME)
  open fun editorResume() {
    if (::sourceTileTexture.isInitialized
      && saveState.isInExportMode.not()
      && showState.isPausedForPermissionRequest.not()) {
      sourceTileTexture.setVideoAndAudioFrame(
        videoState.presentationTimeInNanoseconds,
        videoState.isPlaying)
    }
  }

  @WorkerThread
  open fun uploadImageToTexture() {
    if (::sourceTileTexture.isInitialized) {
      val newUri = loadSettings.source

      // Only a changed source is reloaded. Images and broken sources clear sourceUri, so they are
      // set again on every call, and a video set again after them is reloaded.
      if (sourceUri != newUri) {
        sourceUri = null
        when (loadState.sourceType) {
          LoadState.SourceType.BROKEN ->
            sourceTileTexture.setSource(
              ImageSource.create(R.drawable.imgly_broken_or_missing_file),
              false)
          LoadState.SourceType.VIDEO -> {
            sourceTileTexture.setSource(
              VideoSource.create(loadSettings.source!!),
              saveState.isInExportMode)
            // Decoded video frames change over time, so the result must not be cached and the
            // operation flags itself dirty after every pass.
            canCache = false
            sourceUri = newUri
          }
          else -> {
            sourceTileTexture.setSource(
              ImageSource.create(loadSettings.source),
              saveState.isInExportMode)
            canCache = true
          }
        }
      }
    }
  }

  @WorkerThread
  @OnEvent(VideoState.Event.SEEK)
  open fun onVideoSeek() {
    val seekTime = videoState.seekTimeInNanoseconds
    if (seekTime > -1) {
      if (::sourceTileTexture.isInitialized) {
        // Re-reads the seek time and clears it to -1 only if no newer seek was written since the
        // read, so a seek that arrives meanwhile is kept for the next call.
        if (seekTime == videoState.seekTimeInNanoseconds) {
          videoState.seekTimeInNanoseconds = -1
        }

        sourceTileTexture.seekTo(seekTime)
      }
    }
  }

  @WorkerThread
  @OnEvent(VideoState.Event.SEEK_START)
  open fun onVideoSeekStart() {
    if (::sourceTileTexture.isInitialized) {
      sourceTileTexture.seekStart()
    }
  }

  @WorkerThread
  @OnEvent(VideoState.Event.SEEK_STOP)
  open fun onVideoSeekStop() {
    if (::sourceTileTexture.isInitialized) {
      sourceTileTexture.seekStop()
    }
  }

  @WorkerThread
  @OnEvent(VideoState.Event.VIDEO_START)
  open fun onVideoStart() {
    if (::sourceTileTexture.isInitialized) {
      sourceTileTexture.startVideo()
    }
  }

  @WorkerThread
  @OnEvent(VideoState.Event.VIDEO_STOP)
  open fun onVideoStop() {
    if (::sourceTileTexture.isInitialized) {
      sourceTileTexture.stopVideo()
    }
  }

  @WorkerThread
  @OnEvent(VideoState.Event.SEEK_STOP)
  open fun onVideoSeekStop(trimSettings: TrimSettings) {
    if (::sourceTileTexture.isInitialized) {
      sourceTileTexture.setTimeRange(
        trimSettings.startTimeInNanoseconds,
        trimSettings.endTimeInNanoseconds)
    }
  }

  @WorkerThread
  @OnEvent(EditorSaveState.Event.EXPORT_START)
  open fun onVideoExportStarts(trimSettings: TrimSettings) {
    if (::sourceTileTexture.isInitialized) {
      // Negative trim starts are raised to zero before the frame-by-frame export begins.
      sourceTileTexture.startFrameByFrameMode(trimSettings.startTimeInNanoseconds.butMin(0L))
    }
    flagAsDirty()
  }

  @OnEvent(VideoState.Event.REQUEST_NEXT_FRAME)
  open fun onVideoExportRequestNextFrame() {
    waitForNextVideoFrame.set(true)
    flagAsDirty()
  }


  companion object {
    /**
     * A small texture to represent this operation's result.
     * It holds a square share of the input image or video
     * and can be used by UI to generate thumbnails.
     */
    var previewTexture: GlFrameBufferTexture? by GlObject.GlContextBound<GlFrameBufferTexture?> { null }
  }
}
