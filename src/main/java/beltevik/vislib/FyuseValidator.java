/*
 * Static, non-instantiable bridge that takes a Fyuse's native pointer and returns native
 * validation results for the given name.
 */
package beltevik.vislib;

import proguard.KeepNative;

@KeepNative
public class FyuseValidator {
    private FyuseValidator() {
    }

    public static FyuseRecordingLogic.ValidationResult[] validateUnprocessedFyuse(Fyuse fyuse, String name) {
        return validateUnprocessedFyuseNative(Fyuse.getCPtr(fyuse), name);
    }

	private static native FyuseRecordingLogic.ValidationResult[] validateUnprocessedFyuseNative(long nativeClassPointer, String name);
}
