package com.beltevik.sdk.common.ext;

import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.internal.Descriptor;
import com.beltevik.sdk.common.internal.Magic;

import beltevik.vislib.BoolVec;
import beltevik.vislib.Fyuse;
import beltevik.vislib.TransformationParametersVec;

/**
 * The descriptor of a local fyuse that processing hands to vislib: its Magic filled from the
 * fyuse's metadata, the folder it is processed in, and what vislib's processing job fills in:
 * the frames it drops (droppedOffline, true = dropped) and the transformation of each frame.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FyuseDescriptor extends Descriptor {

    public final BoolVec droppedOffline = new BoolVec();
    public final TransformationParametersVec transformParameters = new TransformationParametersVec();
    public float globalScale;
    private String fyusePath;

    public FyuseDescriptor(Fyuse fyuse, String id, String uid) {
        setId(id);
        setUid(uid);
        setRemote(false);
        globalScale = (float) fyuse.getGlobalScale();
        final Magic magic = new Magic();
        magic.setWidth((int) fyuse.getSize().getWidth());
        magic.setHeight((int) fyuse.getSize().getHeight());
        magic.setStartFrame(fyuse.getStartFrame());
        magic.setEndFrame(fyuse.getEndFrame());
        magic.setThumbnailIndex(fyuse.getThumbnailIndex());
        magic.setGravityX(fyuse.getGravityX());
        magic.setGravityY(fyuse.getGravityY());
        magic.setGlobalScale(globalScale);
        magic.setFrontCamera(fyuse.isFrontCamera() ? 1 : 0);
        magic.setAndroid(true);
        setMagic(magic);
    }

    /** The folder holding the fyuse's files. */
    public void setFyusePath(String fyusePath) {
        this.fyusePath = fyusePath;
    }
}
