package com.beltevik.sdk.common.internal;

import android.graphics.Bitmap;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

/**
 * What identifies a fyuse and where it lives: its id, the server's uid and code, its sources and
 * thumbnail, whether it is remote, and its Magic.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class Descriptor {

    private String id = "";
    private String uid = "";
    @Nullable private String code;
    private String primarySource = "";
    private String secondarySource = "";
    private int thumbnailWidth;
    private int thumbnailHeight;
    private boolean hasThumbnailInfo;
    @Nullable private Bitmap blurThumbnail;
    private boolean remote = true;
    private Magic magic;

    public String getId() { return id; }
    public void setId(String id) { this.id = id; }
    public void setId(long id) { this.id = String.valueOf(id); }
    public String getUid() { return uid; }
    public void setUid(String uid) { this.uid = uid; }
    @Nullable public String getCode() { return code; }
    public void setCode(@Nullable String code) { this.code = code; }
    public void setPrimarySource(String source) { this.primarySource = source; }
    public void setSecondarySource(String source) { this.secondarySource = source; }
    public void setThumbnailWidth(int width) { this.thumbnailWidth = width; }
    public void setThumbnailHeight(int height) { this.thumbnailHeight = height; }
    public void setHasThumbnailInfo(boolean hasThumbnailInfo) { this.hasThumbnailInfo = hasThumbnailInfo; }
    public void setBlurThumbnail(@Nullable Bitmap thumbnail) { this.blurThumbnail = thumbnail; }
    public boolean isRemote() { return remote; }
    public void setRemote(boolean remote) { this.remote = remote; }
    public Magic getMagic() { return magic; }
    public void setMagic(Magic magic) { this.magic = magic; }

    /** The fyuse's address on the server: its uid, else its id. */
    public String getUri() {
        return uid != null && !uid.isEmpty() ? uid : id;
    }

    /** The longer side of the frames: full size, or the thumbnail slice's size when known. */
    public int getResolution(boolean highRes) {
        if (!highRes && hasThumbnailInfo) {
            return Math.max(thumbnailWidth, thumbnailHeight);
        }
        return magic == null ? 0 : Math.max(magic.getWidth(), magic.getHeight());
    }
}
