/*
 * Collects vertex and fragment shaders into one OpenGL ES 2.0 program object, creates its GL
 * handle, compiles the shaders, links them and makes the program current for drawing. The expected
 * order is addShader or withShader, then compile() and link() (or build(), which does both), then
 * use(), uniform lookups and unuse(), and finally release(). The boolean fields track that
 * progress: linked gates uniform lookup and use(), while inUse only reflects calls made through
 * this object. An optional GlResourceListener is told when it is attached or detached.
 */
package com.beltevik.sdk.common.internal.opengl;

import android.opengl.GLES20;

import androidx.annotation.Nullable;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;

import java.util.ArrayList;
import java.util.List;

/**
 * An OpenGL shader program
 *
 * Holds a number of {@link Shader} instances and provides a front-end for building, modifying and using them in an OpenGL context
 */

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class GLProgram implements GlResource<GLProgram> {

    private static final String TAG = "GLProgram";

    /**
     * Shaders in the order added; compile() compiles each of them and link() attaches them in this
     * order. The list survives release(), so the same instance can be compiled and linked again.
     */
    protected List<Shader> shaders = new ArrayList<Shader>();
    /**
     * GL program handle; 0 means none has been created yet or release() deleted it.
     */
    protected int programId = 0;
    protected boolean linked = false;
    /**
     * Set by addShader from the runtime type of each added shader and never reset, even by
     * release().
     */
    protected boolean hasFragmentShader = false;
    protected boolean hasVertexShader = false;
    protected boolean dirty = false;
    /**
     * True between use() and unuse() on this object; another program made current elsewhere does
     * not clear it.
     */
    protected boolean inUse = false;
    protected boolean released = false;

    protected GlResourceListener owner = null;

    /**
     * GL returns -1 when the name is not an active uniform in the linked program, and Uniform
     * constructors rely on that to decide whether a symbol exists.
     */
    public int getUniformLocation(String name) throws Shader.ShaderException {
        if (!isLinked()) {
            throw new Shader.ShaderException("Program is not linked, cannot lookup uniforms until then");
        }
        return GLES20.glGetUniformLocation(programId, name);
    }

    /**
     * Points the sampler uniform name at texture unit num, the same zero-based index given to
     * Texture.bind. glUniform1i only affects the current program, so when this object is not
     * marked in use it is made current for the call, and unuse() then binds program 0 rather than
     * whatever was current before. Throws if the program is unlinked or the sampler is not active.
     */
    public synchronized void setTextureUnit(int num, String name) {

        boolean lastInUse = inUse;
        if (!isLinked())
            throw new Shader.ShaderException("Cannot set texture unit in unlinked shader program");

        int loc = getUniformLocation(name);
        if (loc < 0) {
            throw new Shader.ShaderException("Cannot resolve texture location " + name);
        }

        if (!lastInUse)
            use();

        GLES20.glUniform1i(loc, num);

        if (!lastInUse)
            unuse();
    }

    public void addShader(Shader shader) {
        shaders.add(shader);

        if (shader instanceof FragmentShader)
            hasFragmentShader = true;
        if (shader instanceof VertexShader)
            hasVertexShader = true;
    }

    @Override
    public boolean isReleased() {
        return released;
    }

    @Override
    public GLProgram setListener(@Nullable GlResourceListener listener) {
        this.owner = listener;
        if (listener != null)
            listener.onBind(this);
        return this;
    }

    public GLProgram withShader(Shader shader) {
        addShader(shader);
        return this;
    }

    public synchronized void use() {
        if (!isLinked())
            throw new Shader.ShaderException("Shader program not linked, cannot activate");
        GLES20.glUseProgram(programId);
        inUse = true;
    }

    @Override
    public void release() {
        // Clearing linked as well makes use() and uniform lookups throw until compile() and link()
        // run again. The owner is dropped here without onUnbind, unlike in clearListener().
        if (programId != 0) {
            GLES20.glDeleteProgram(programId);
            programId = 0;
            linked = false;
        }
        owner = null;
        released = true;
    }

    @Override
    public boolean hasListener() {
        return owner != null;
    }

    @Override
    public void clearListener() {
        if(owner != null)
            owner.onUnbind(this);
        owner = null;
    }

    public boolean canLink() {
        boolean statusOK = true;

        statusOK = statusOK && (!allShadersCompiled() && !isLinked() && dirty)
                || hasVertexShader && hasFragmentShader;
        return statusOK;
    }

    /**
     * Creates the program handle on the first call or after release() and then compiles every
     * shader. This needs a current GL context; without one, glCreateProgram returns 0 and this
     * throws.
     */
    public void compile() throws Shader.ShaderException {

        if(!canLink())
            throw new Shader.ShaderException("Cannot compile/link shader program");

        if(programId == 0) {
            // create a new GL program handle if needed
            programId = GLES20.glCreateProgram();
            if(programId == 0)
                throw new Shader.ShaderException("Cannot create GL program. Valid GL context ?");
            released = false;
        }

        // compile dependencies
        for(Shader sh : shaders)
            sh.compile();
    }

    /**
     * compile() must come first because link() attaches shaders to the handle that compile()
     * creates.
     */
    public GLProgram build() {
        compile();
        link();
        return this;
    }

    public synchronized void unuse() {
        GLES20.glUseProgram(0);
        inUse = false;
    }

    public int getId() {
        return programId;
    }

    /**
     * An empty list counts as not compiled, so a program with no shaders never reports ready.
     */
    public boolean allShadersCompiled() {
        if (shaders.isEmpty())
            return false;
        boolean ok = true;
        for (Shader shader : shaders)
            ok &= shader.isCompiled();
        return ok;
    }

    public boolean isLinked() {
        return linked;
    }

    /**
     * Does nothing if already linked. Otherwise it attaches every shader, links and reads
     * GL_LINK_STATUS. On failure the info log goes to DLog and a ShaderException is thrown, with
     * linked still false.
     */
    public void link() {
        if (isLinked())
            return;

        // move shaders to program
        for (Shader shader : shaders)
            GLES20.glAttachShader(programId, shader.getId());

        GLES20.glLinkProgram(programId);

        // check for errors
        int[] linkStatus = {
                GLES20.GL_FALSE};
        GLES20.glGetProgramiv(programId, GLES20.GL_LINK_STATUS, linkStatus, 0);
        if (linkStatus[0] == GLES20.GL_FALSE) {
            logLinkError();
            throw new Shader.ShaderException("Cannot link shader program");
        }

        // Detaching after a successful link is allowed because the linked program keeps its
        // executable.
        for (Shader shader : shaders)
            GLES20.glDetachShader(programId, shader.getId());

        linked = true;
    }

    /**
     * Writes the GL info log only when GL reports a non-empty one.
     */
    protected void logLinkError() {
        int[] logLength = new int[1];

        GLES20.glGetProgramiv(programId, GLES20.GL_INFO_LOG_LENGTH, logLength, 0);
        if (logLength[0] > 0) {
            String output = GLES20.glGetProgramInfoLog(programId);
            DLog.error(TAG, "Link output:\n" + output);
        }

    }

}
