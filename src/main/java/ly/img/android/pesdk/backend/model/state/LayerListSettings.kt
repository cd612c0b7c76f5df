package ly.img.android.pesdk.backend.model.state

import ly.img.android.pesdk.backend.model.state.manager.ImglyState

/** The layers drawn over the source; this backend has none. */
class LayerListSettings : ImglyState()
