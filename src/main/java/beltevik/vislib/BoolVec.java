package beltevik.vislib;

import java.util.ArrayList;

/** A list of flags, one a frame. (the vector type of the native library, in Java) */
public class BoolVec {
    private final ArrayList<Boolean> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public boolean get(int index) {
        return items.get(index);
    }

    public void add(boolean value) {
        items.add(value);
    }
}
