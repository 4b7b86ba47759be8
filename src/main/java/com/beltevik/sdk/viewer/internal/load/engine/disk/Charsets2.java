package com.beltevik.sdk.viewer.internal.load.engine.disk;

import androidx.annotation.RestrictTo;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

/** The charsets the disk cache reads its journal in. */
@RestrictTo(RestrictTo.Scope.LIBRARY)
final class Charsets2 {
    static final Charset UTF_8 = StandardCharsets.UTF_8;

    private Charsets2() {
    }
}
