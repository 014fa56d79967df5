package ly.img.android.pesdk.backend.operator.rox.models

import ly.img.android.pesdk.backend.model.chunk.MultiRect

/** What a render asks for: a region of the image at a size, for the preview or the export. */
class Requested(
    val isPreviewMode: Boolean,
    val width: Int,
    val height: Int,
    val region: MultiRect
)
