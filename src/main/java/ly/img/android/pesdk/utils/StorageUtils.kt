package ly.img.android.pesdk.utils

import android.app.Activity
import android.net.Uri
import android.os.Environment
import java.io.File
import ly.img.android.pesdk.backend.model.constant.ExportFormat

object StorageUtils {
    /** Hands [callback] a file Uri named [name] in [folder] of the public Pictures or Movies folder. */
    fun generateGalleryUri(activity: Activity, format: ExportFormat, folder: String, name: String, callback: (Uri) -> Unit) {
        val type = if (format == ExportFormat.VIDEO_MP4) Environment.DIRECTORY_MOVIES else Environment.DIRECTORY_PICTURES
        val directory = File(Environment.getExternalStoragePublicDirectory(type), folder).apply { mkdirs() }
        callback(Uri.fromFile(File(directory, name + (format.fileExtension ?: ""))))
    }
}
