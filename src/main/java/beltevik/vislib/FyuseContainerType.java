/*
 * Gives each container kind a fixed int and maps ints back to kinds by scanning all constants.
 */
package beltevik.vislib;

import proguard.KeepNative;

/**
 * The kind of a fyuse container, as its native side numbers it (swig value).
 */
@KeepNative
public enum FyuseContainerType {
    RECORDED(0),
    PROCESSED(1),
    SEQ_STABILIZED(2),
    SEQ_FRAME_DROPPED(3),
    INVALID(4);

    private final int swigValue;

    FyuseContainerType(int swigValue) {
        this.swigValue = swigValue;
    }

    public final int swigValue() {
        return swigValue;
    }

    /**
     * Scans the five constants in turn; an unknown value such as 5 or -1 throws
     * IllegalArgumentException instead of returning null.
     */
    public static FyuseContainerType swigToEnum(int swigValue) {
        for (FyuseContainerType type : values()) {
            if (type.swigValue == swigValue) return type;
        }
        throw new IllegalArgumentException("No enum " + FyuseContainerType.class + " with value " + swigValue);
    }

    public static FyuseContainerType fromValue(int value) {
        return swigToEnum(value);
    }
}
