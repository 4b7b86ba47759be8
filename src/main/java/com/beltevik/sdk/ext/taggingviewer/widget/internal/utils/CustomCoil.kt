/*
 * Exposes one image loader, so another module can supply a shared instance.
 */
package com.beltevik.sdk.ext.taggingviewer.widget.internal.utils

import coil.ImageLoader

import proguard.KeepName

@KeepName
interface CustomCoil {
  val imageLoader: ImageLoader
}
