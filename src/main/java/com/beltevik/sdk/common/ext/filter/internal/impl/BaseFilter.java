package com.beltevik.sdk.common.ext.filter.internal.impl;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.filter.ImageFilter;

/**
 * A filter of one kind with its control (the stored setting, e.g. "[0.5]"), and the hooks a GL
 * filter pass uses: its shader code and uniforms. The base filter adds no shader code.
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class BaseFilter<T> implements ImageFilter {
    private final int kindId;
    private String control = "";
    private boolean enabled = true;

    public BaseFilter(int kindId) {
        this.kindId = kindId;
    }

    @Override
    public String getName() {
        return FilterKind.values()[kindId].getFilterName();
    }

    public String getControl() {
        return control;
    }

    public void setControl(String control) {
        this.control = control == null ? "" : control;
    }

    /** The first number of the control, 0 without one. */
    @Override
    public float getValue() {
        final String number = control.replaceAll("[\\[\\]\\s]", "").split(",")[0];
        try {
            return number.isEmpty() ? 0f : Float.parseFloat(number);
        } catch (NumberFormatException e) {
            return 0f;
        }
    }

    public void setParameters(@NonNull T value) {
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getShaderUniforms() {
        return "";
    }

    /** GLSL body turning input_color (at texture_coordinate) into the filtered colour. */
    public String getShaderBody() {
        return "return input_color;\n";
    }

    public void bindUniforms(int programId) {
    }

    public void applyUniforms() {
    }
}
