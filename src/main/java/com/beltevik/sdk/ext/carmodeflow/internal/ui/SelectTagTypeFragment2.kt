/*
 * Reuses PickPhotoTagFragment unchanged under a name in this package.
 */
package com.beltevik.sdk.ext.carmodeflow.internal.ui

import com.beltevik.sdk.ext.taggingcapture.ui.PickPhotoTagFragment

class SelectTagTypeFragment2 : PickPhotoTagFragment()
