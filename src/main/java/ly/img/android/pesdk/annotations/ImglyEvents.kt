package ly.img.android.pesdk.annotations

/** Marks an object that lists event names. */
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.CLASS)
annotation class ImglyEvents
