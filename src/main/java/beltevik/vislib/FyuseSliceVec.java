package beltevik.vislib;

import java.util.ArrayList;

/** The slices of a fyuse, in order. (the vector type of the native library, in Java) */
public class FyuseSliceVec {
    private final ArrayList<FyuseSlice> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public FyuseSlice get(int index) {
        return items.get(index);
    }

    public void add(FyuseSlice value) {
        items.add(value);
    }
}
