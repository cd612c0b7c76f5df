package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.annotations.ImglyEvents
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** The playback state of the video source. */
class VideoState : ImglyState() {
    @ImglyEvents
    object Event {
        private const val CLASS = "VideoState"
        const val SEEK = "$CLASS.SEEK"
        const val SEEK_START = "$CLASS.SEEK_START"
        const val SEEK_STOP = "$CLASS.SEEK_STOP"
        const val VIDEO_START = "$CLASS.VIDEO_START"
        const val VIDEO_STOP = "$CLASS.VIDEO_STOP"
        const val REQUEST_NEXT_FRAME = "$CLASS.REQUEST_NEXT_FRAME"
    }

    @Volatile
    var presentationTimeInNanoseconds = 0L
    @Volatile
    var isPlaying = false
    @Volatile
    var hasNextFrame = true
    @Volatile
    var isKeyFrame = false
    /** A pending seek target, -1 when none. */
    @Volatile
    var seekTimeInNanoseconds = -1L

    fun seekTo(timeInNanoseconds: Long) {
        seekTimeInNanoseconds = timeInNanoseconds
        dispatchEvent(Event.SEEK)
    }

    fun startSeek() = dispatchEvent(Event.SEEK_START)

    fun stopSeek() = dispatchEvent(Event.SEEK_STOP)

    fun startVideo() {
        isPlaying = true
        dispatchEvent(Event.VIDEO_START)
    }

    fun stopVideo() {
        isPlaying = false
        dispatchEvent(Event.VIDEO_STOP)
    }

    fun requestNextFrame() = dispatchEvent(Event.REQUEST_NEXT_FRAME)
}
