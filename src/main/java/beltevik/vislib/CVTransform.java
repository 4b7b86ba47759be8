/*
 * Holds a native transform handle and whether this object owns its memory.
 */
package beltevik.vislib;

/** Handle of a native transform. */
public class CVTransform {
    protected transient boolean cMemOwn;
    private transient long cPtr;

    public CVTransform(long cPtr, boolean cMemoryOwn) {
        this.cPtr = cPtr;
        this.cMemOwn = cMemoryOwn;
    }
}
