package beltevik.vislib;

import java.util.ArrayList;

/** A list of floats. (the vector type of the native library, in Java) */
public class FloatVec {
    private final ArrayList<Float> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public float get(int index) {
        return items.get(index);
    }

    public void add(float value) {
        items.add(value);
    }
}
