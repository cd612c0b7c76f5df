package ly.img.android.pesdk.backend.model.state

import android.net.Uri
import ly.img.android.pesdk.backend.model.constant.ExportFormat
import ly.img.android.pesdk.backend.model.constant.OutputType
import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** How and where the export is written. */
class SaveSettings : ImglyState() {
    var exportFormat = ExportFormat.AUTO
    var outputType = OutputType.TEMP
    /** The target of [OutputType.USER_URI]. */
    var outputUri: Uri? = null
    /** The folder and name of [OutputType.GALLERY_URI]. */
    var outputFolder: String? = null
    var outputName: String? = null

    companion object {
        /** [name] with every character that is not safe in a file name replaced by '_'. */
        fun convertFileName(name: String) = name.replace(Regex("[^A-Za-z0-9._-]"), "_")
    }
}
