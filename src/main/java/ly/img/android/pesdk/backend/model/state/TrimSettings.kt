package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** The part of a video that is played and exported. */
class TrimSettings : ImglyState() {
    var startTimeInNanoseconds = 0L
    var endTimeInNanoseconds = Long.MAX_VALUE
}
