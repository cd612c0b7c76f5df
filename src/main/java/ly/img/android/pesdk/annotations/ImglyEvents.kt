package ly.img.android.pesdk.annotations

/** Marks an object that holds event names. */
@Target(AnnotationTarget.CLASS)
annotation class ImglyEvents

/** Marks a listener method that the StateHandler calls when one of these events is dispatched. */
@Target(AnnotationTarget.FUNCTION)
annotation class OnEvent(vararg val value: String)
