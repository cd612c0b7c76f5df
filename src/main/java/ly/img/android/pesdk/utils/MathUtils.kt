package ly.img.android.pesdk.utils

import ly.img.android.pesdk.kotlin_extension.butMax
import ly.img.android.pesdk.kotlin_extension.butMin

/** The value limited to the range from [min] to [max]. */
fun <T : Comparable<T>> clamp(value: T, min: T, max: T): T = value.butMin(min).butMax(max)
