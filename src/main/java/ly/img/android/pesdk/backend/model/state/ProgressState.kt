package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** Reports the progress of an export. */
class ProgressState : ImglyState() {
    /** Receives the export progress, from 0 at the start to 1 when the result is written. */
    fun interface OnResultSaveProgress {
        fun onProgress(progress: Float)
    }

    var onResultSaveProgressCallback: OnResultSaveProgress? = null

    fun notifyExportStart() = setExportProgress(0f)

    fun setExportProgress(progress: Float) {
        onResultSaveProgressCallback?.onProgress(progress)
    }
}
