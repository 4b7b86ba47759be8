/*
 * Describes one part of a multipart POST as a name together with a file and a body writer. The
 * writer is attached after construction through setBody() and stays null until then.
 */
package com.beltevik.sdk.common.network;

import androidx.annotation.RestrictTo;

import java.io.File;

/**
 * A part of a multipart POST request.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class UploadPart {
    private NetworkStack.BodyWriter body;
    private String name;
    private File file;

    public UploadPart(String name, File file) {
        this.name = name;
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    public void setBody(NetworkStack.BodyWriter body) {
        this.body = body;
    }

    public String getName() {
        return name;
    }

    public NetworkStack.BodyWriter getBody() {
        return body;
    }
}
