/*
 * Shared pool of at most 5 PDQBuffers. A PDQBufferError is printed: during the capacity check it
 * counts as no match, and during allocation it makes create return null.
 */
package app.concurrent.pool;

import androidx.annotation.RestrictTo;

import org.mtnwrw.pdqimg.PDQBuffer;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class PdqBufferPool extends ObjectPool<PDQBuffer> {

    public static final PdqBufferPool INSTANCE = new PdqBufferPool(5);


    private PdqBufferPool(int maxSize) {
        super(maxSize);
    }

    @Override
    protected boolean matches(PDQBuffer item, int size) {
        try {
            return item.getBuffer().capacity() >= size;
        } catch (PDQBuffer.PDQBufferError e) {
            e.printStackTrace();
        }
        return false;
    }

    @Override
    protected PDQBuffer create(int size) {
        PDQBuffer buffer = null;
        try {
            buffer = PDQBuffer.allocateBuffer(size);
        } catch (PDQBuffer.PDQBufferError e) {
            e.printStackTrace();
        }
        return buffer;
    }

}
