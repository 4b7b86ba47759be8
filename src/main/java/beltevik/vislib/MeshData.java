package beltevik.vislib;

/** Handle of native mesh data for one frame. */
public class MeshData {
    protected transient boolean cMemOwn;
    private transient long cPtr;

    public MeshData(long cPtr, boolean cMemoryOwn) {
        this.cPtr = cPtr;
        this.cMemOwn = cMemoryOwn;
    }
}
