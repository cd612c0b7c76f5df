package ly.img.android.pesdk.backend.model.state

import ly.img.android.R
import ly.img.android.pesdk.backend.decoder.ImageSource
import ly.img.android.pesdk.backend.decoder.VideoSource
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** What the source of [LoadSettings] is, and its size; read on first use or by [loadSourceInfo]. */
class LoadState : ImglyState() {
    enum class SourceType { IMAGE, VIDEO, BROKEN }

    private class SourceInfo(val type: SourceType, val image: ImageSource?, val width: Int, val height: Int, val durationInNanoseconds: Long = 0L)

    @Volatile
    private var info: SourceInfo? = null
    private val sourceInfo get() = info ?: loadSourceInfo().let { info!! }

    val sourceType get() = sourceInfo.type
    val imageSource get() = sourceInfo.image
    val sourceWidth get() = sourceInfo.width
    val sourceHeight get() = sourceInfo.height
    val durationInNanoseconds get() = sourceInfo.durationInNanoseconds
    val isSourceInfoReady get() = info != null

    /** Reads the source: an image, else a video track, else it is broken and the placeholder stands in. */
    fun loadSourceInfo() {
        val uri = getStateModel(LoadSettings::class).source
        val image = ImageSource.create(uri)
        info = if (image.width > 0) {
            SourceInfo(SourceType.IMAGE, image, image.width, image.height)
        } else try {
            val video = VideoSource.create(uri!!)
            SourceInfo(SourceType.VIDEO, null, video.width, video.height, video.durationInMicroseconds * 1000).also { video.release() }
        } catch (e: Exception) {
            val placeholder = ImageSource.create(R.drawable.imgly_broken_or_missing_file)
            SourceInfo(SourceType.BROKEN, placeholder, placeholder.width, placeholder.height)
        }
    }
}
