package ly.img.android.pesdk.backend.model.constant

/** Where an export is written. */
enum class OutputType {
    TEMP,
    USER_URI,
    GALLERY_URI
}
