/*
 * Tints pixels toward a color by their distance from a center point, supplied as GLSL uniform
 * declarations and a body that returns the blended color. The shader program is built from those
 * strings. bindUniforms then looks up the uniform locations, and applyUniforms uploads center,
 * color, range, aspect ratio and the texture container's inverse clipping matrix. A strength value
 * v sets the range end to 1 - v, and getValue reverses this mapping.
 */
package com.beltevik.sdk.common.ext.filter.internal.impl;

import android.opengl.GLES20;

import androidx.annotation.NonNull;

import com.beltevik.sdk.common.ext.filter.BlockFilter;
import com.beltevik.sdk.common.ext.filter.TextureContainer;
import com.beltevik.sdk.common.ext.filter.VignetteFilter;

import proguard.KeepName;

@KeepName
public class VignetteFilterImpl extends BaseFilter<VignetteFilter> implements BlockFilter {
    private float[] center = {0.5f, 0.5f};
    private float[] color = {0, 0, 0};
    private float rangeStart = 0;
    private float rangeEnd = 1.0f;
    /**
     * Locations stay -1 until bindUniforms runs on the linked program, and GL ignores uploads to
     * location -1.
     */
    private int centerLocation = -1;
    private int inverseClippingLocation = -1;
    private int aspectRatioLocation = -1;
    private int rangeLocation = -1;
    private int colorLocation = -1;

    private int width;
    private int height;

    private TextureContainer textureContainer = new TextureContainer();

    public VignetteFilterImpl() {
        super(FilterKind.VIGNETTE.getId());
    }

    public VignetteFilterImpl(float value, int width, int height) {
        this();
        // A strength of 0.3 gives a range of 0 to 0.7, so the tint starts closer to the center.
        setRange(0f, 1 - value);
        setImageSize(width, height);
    }

    public void setRange(float start, float end) {
        rangeStart = start;
        rangeEnd = end;
    }

    @Override
    public void bindUniforms(int programId) {
        aspectRatioLocation = GLES20.glGetUniformLocation(programId, "vignette_aspect_ratio");
        centerLocation = GLES20.glGetUniformLocation(programId, "vignette_center");
        inverseClippingLocation = GLES20.glGetUniformLocation(programId, "inverse_clipping");
        rangeLocation = GLES20.glGetUniformLocation(programId, "vignette_range");
        colorLocation = GLES20.glGetUniformLocation(programId, "vignette_color");
    }

    @Override
    public void setParameters(@NonNull VignetteFilter value) {
        super.setParameters(value);
        // Strengths of 0.01 or less disable the filter.
        setEnabled(value.getValue() > 0.01f);

        setCenter(value.getCenter());
        setColor(value.getColor());
        // The end is derived from the strength rather than read from the parameters, so getValue
        // returns that same strength.
        setRange(value.getRangeStart(), 1.0f - value.getValue());
    }

    public void setCenter(float[] center) {
        // The array is copied, so later edits to the caller's array do not change the uploaded
        // uniform.
        this.center = center.clone();
    }

    public void setColor(float[] color) {
        this.color = color.clone();
    }

    @Override
    public String getShaderBody() {
        // The coordinate goes from [0,1] to [-1,1], through the inverse clipping matrix, has x
        // scaled by the aspect ratio, and returns to [0,1]. With range 0 to 0.7 and distance 0.35,
        // smoothstep gives 0.5, a half blend. Alpha passes through unchanged.
        return
                "mediump vec4 tmp = inverse_clipping * vec4(2.0*(texture_coordinate-vec2(0.5,0.5)),0,1.0);\n" +
                        "mediump vec2 tc = ((tmp.xy*vec2(vignette_aspect_ratio,1))+vec2(1,1))/2.0;\n" +
                        "mediump float d = distance(tc,vignette_center);\n" +
                        "mediump float m = smoothstep(vignette_range.x,vignette_range.y,d);\n" +
                        "return vec4(mix(input_color.rgb,vignette_color,m),input_color.a);\n"
                ;
    }

    @Override
    public String getShaderUniforms() {
        return
                "uniform mediump vec3 vignette_color;\n" +
                        "uniform mediump mat4 inverse_clipping;\n" +
                        "uniform mediump vec2 vignette_center;\n" +
                        "uniform mediump vec2 vignette_range;\n" +
                        "uniform mediump float vignette_aspect_ratio;\n"
                ;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public float getValue() {
        return 1.0f - getRangeEnd();
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public void applyUniforms() {
        // The range is packed into a vec2 on every upload.
        float[] range = {rangeStart, rangeEnd};
        // This uses the default empty container until setTextureContainer replaces it.
        GLES20.glUniformMatrix4fv(inverseClippingLocation, 1, false, textureContainer.getInverseClippingMatrix(), 0);
        GLES20.glUniform2fv(centerLocation, 1, center, 0);
        GLES20.glUniform1f(aspectRatioLocation, textureContainer.getAspectRatio());
        GLES20.glUniform2fv(rangeLocation, 1, range, 0);
        GLES20.glUniform3fv(colorLocation, 1, color, 0);
    }

    public float[] getCenter() {
        return center.clone();
    }

    public float[] getColor() {
        return color.clone();
    }

    public float getRangeEnd() {
        return rangeEnd;
    }

    public float getRangeStart() {
        return rangeStart;
    }

    @Override
    public synchronized void setImageSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public synchronized void setTextureContainer(TextureContainer container) {
        this.textureContainer = container;
        // Width and height follow the new container's size.
        setImageSize(textureContainer.getWidth(), textureContainer.getHeight());
    }
}
