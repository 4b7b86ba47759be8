package beltevik.vislib;

import java.util.ArrayList;

/** A list of ints. (the vector type of the native library, in Java) */
public class IntVec {
    private final ArrayList<Integer> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public int get(int index) {
        return items.get(index);
    }

    public void add(int value) {
        items.add(value);
    }
}
