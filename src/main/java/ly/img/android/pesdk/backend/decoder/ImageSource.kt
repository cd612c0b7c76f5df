package ly.img.android.pesdk.backend.decoder

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.support.annotation.DrawableRes
import java.io.InputStream
import ly.img.android.IMGLY

/** An image read from a resource or an Uri; its format and size are read without decoding it. */
class ImageSource private constructor(private val open: () -> InputStream?) {

    /**
     * Reads only the first 8 bytes; an unreadable source gives UNSUPPORTED.
     */
    val imageFormat: ImageFileFormat by lazy { ImageFileFormat.of(read { it.readNBytes(8) } ?: byteArrayOf()) }

    private val bounds by lazy {
        // Decodes only the bounds, so no pixel memory is used; read once.
        BitmapFactory.Options().apply { inJustDecodeBounds = true; read { BitmapFactory.decodeStream(it, null, this) } }
    }

    val width get() = bounds.outWidth
    val height get() = bounds.outHeight

    /** Decodes the image, or null when it can't be read. */
    val bitmap: Bitmap? get() = read { BitmapFactory.decodeStream(it) }

    /**
     * Any failure to open or read gives null; the stream is closed either way.
     */
    private fun <T> read(block: (InputStream) -> T): T? = try {
        open()?.use(block)
    } catch (e: Exception) {
        null
    }

    companion object {
        fun create(@DrawableRes resId: Int) = ImageSource { IMGLY.appContext.resources.openRawResource(resId) }

        fun create(uri: Uri?) = ImageSource { uri?.let { IMGLY.appContext.contentResolver.openInputStream(it) } }
    }
}
