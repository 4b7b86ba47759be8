/*
 * Looks up a named uniform in a linked GLProgram at construction and keeps its location for
 * subclasses, whose apply() sends a stored value to GL. The program must be linked first, because
 * getUniformLocation throws otherwise. apply() affects whichever program is current in GL at call
 * time.
 */
package com.beltevik.sdk.common.internal.opengl;

import androidx.annotation.RestrictTo;

/**
 * An OpenGLES uniform
 *
 * A uniform represents a global GLSL variable setting, and can be used to pass parameters/settings to a GLSL shader
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public abstract class Uniform {

    protected String name;
    /**
     * Stays -1 when the uniform is optional and not active; subclasses then log and skip apply().
     */
    protected int location = -1;
    /**
     * Copied at construction for error messages; it is not updated if the program later gets a new
     * handle.
     */
    protected int programId = 0;
    protected boolean optional = false;

    /**
     * Throws when the uniform is not active.
     */
    public Uniform(GLProgram program, String name) throws Shader.ShaderException {
        this.name = name;
        programId = program.getId();
        location = program.getUniformLocation(name);
        if (location < 0)
            throw new Shader.ShaderException("Cannot find location " + name + " in program "
                    + program.getId());
    }

    /**
     * Works like the other constructor, but an absent uniform is accepted and leaves location at
     * -1.
     */
    public Uniform(GLProgram program, String name, boolean optional) throws Shader.ShaderException {
        location = program.getUniformLocation(name);
        programId = program.getId();
        this.name = name;
        if (location < 0 && !optional)
            throw new Shader.ShaderException("Cannot find location " + name + " in program");

        this.optional = optional;
    }

    abstract public void apply();

    public int getLocation() {
        return location;
    }

    public boolean isFound() {
        return location >= 0;
    }
}
