package com.beltevik.sdk.ext.taggingcapture.ui

import android.view.View
import com.beltevik.sdk.ext.taggingcapture.databinding.FyuTaggingFragmentCaptureAudioTagBinding
import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Acts as a reference to the binding's static bind(View); the arity 1 and the JVM descriptor
 * string must match that method.
 */
internal object AudioTagBindingFunction :
  FunctionReferenceImpl(
    1,
    FyuTaggingFragmentCaptureAudioTagBinding::class.java,
    "bind",
    "bind(Landroid/view/View;)Lcom/beltevik/sdk/ext/taggingcapture/databinding/FyuTaggingFragmentCaptureAudioTagBinding;",
    0
  ), Function1<View, FyuTaggingFragmentCaptureAudioTagBinding> {
    override fun invoke(p1: View) = FyuTaggingFragmentCaptureAudioTagBinding.bind(p1)
  }
