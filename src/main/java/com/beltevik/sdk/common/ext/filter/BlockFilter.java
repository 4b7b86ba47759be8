package com.beltevik.sdk.common.ext.filter;

/** A filter that depends on the size and placement of the image it is drawn over. */
public interface BlockFilter {
    void setImageSize(int width, int height);

    void setTextureContainer(TextureContainer container);

    int getWidth();

    int getHeight();
}
