package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** What an operation is asked for: [region] of the source, rendered at [width] by [height]. */
data class Requested(val region: MultiRect, val width: Int, val height: Int, val isPreviewMode: Boolean)
