/*
 * Pools direct ByteBuffers; the shared instance allows up to 10 of them. A pooled buffer fits any
 * request no larger than its capacity.
 */
package app.concurrent.pool;

import androidx.annotation.RestrictTo;

import java.nio.Buffer;
import java.nio.ByteBuffer;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class ByteBufferPool extends ObjectPool<ByteBuffer> {

    public static final ByteBufferPool INSTANCE = new ByteBufferPool(10);


    public ByteBufferPool(int maxSize) {
        super(maxSize);
    }

    @Override
    protected boolean matches(ByteBuffer item, int size) {
        return item.capacity() >= size;
    }

    @Override
    public ByteBuffer acquire(int targetSize) {

        ByteBuffer obj = super.acquire(targetSize);
        // clear sets the position to 0 and the limit to the full capacity. That limit can be
        // larger than targetSize.
        if (obj != null) ((Buffer) obj).clear();
        return obj;
    }

    @Override
    protected ByteBuffer create(int size) {
        return ByteBuffer.allocateDirect(size);
    }

}
