package beltevik.vislib;

import java.util.ArrayList;

/** The transformation of each frame, in order. (the vector type of the native library, in Java) */
public class TransformationParametersVec {
    private final ArrayList<TransformationParameters> items = new ArrayList<>();

    public long size() {
        return items.size();
    }

    public TransformationParameters get(int index) {
        return items.get(index);
    }

    public void add(TransformationParameters value) {
        items.add(value);
    }
}
