package ly.img.android.pesdk.backend.model.constant

/** The file format of an export; AUTO takes it from the source. */
enum class ExportFormat(val fileExtension: String?) {
    AUTO(null),
    IMAGE_JPEG(".jpg"),
    IMAGE_PNG(".png"),
    VIDEO_MP4(".mp4")
}
