/*
 * Checks the header against each format's signature bytes in declaration order; a header shorter
 * than a signature doesn't match it, and anything unmatched, including an empty header, is
 * UNSUPPORTED.
 */
package ly.img.android.pesdk.backend.decoder

/** An image file format, told from the file's first bytes. */
enum class ImageFileFormat(private val signature: ByteArray) {
    JPEG(byteArrayOf(0xFF.toByte(), 0xD8.toByte(), 0xFF.toByte())),
    PNG(byteArrayOf(0x89.toByte(), 'P'.code.toByte(), 'N'.code.toByte(), 'G'.code.toByte())),
    GIF("GIF8".toByteArray()),
    UNSUPPORTED(byteArrayOf());

    companion object {
        fun of(header: ByteArray) = entries.firstOrNull {
            it != UNSUPPORTED && header.size >= it.signature.size && it.signature.indices.all { i -> header[i] == it.signature[i] }
        } ?: UNSUPPORTED
    }
}
