package com.beltevik.sdk.common.rendering;

import proguard.KeepPublic;

/** How content is fitted into a view: as is, whole inside it, or filling it and cropped. */
@KeepPublic
public enum AutoFitMode {
    NONE,
    ZOOM_TO_FIT,
    ZOOM_TO_CROP
}
