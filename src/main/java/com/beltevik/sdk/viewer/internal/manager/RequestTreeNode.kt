package com.beltevik.sdk.viewer.internal.manager

import androidx.annotation.RestrictTo

/** The place of a RequestManager among the managers of one context; there is one per context. */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
class RequestTreeNode
