/*
 * Reads a header of big-endian ints (magic, width, height, image type, stream size including the
 * header) and inflates the zlib data after it into a PDQImage of matching size, leaving the
 * caller's buffer position unchanged.
 */
package org.mtnwrw.pdqimg;

import java.nio.ByteBuffer;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/** Stand-in for pdqimg's decompressor; reads the streams CompressionService writes. */
public class DecompressionService {
    public static class DecompressError extends Exception {
        public DecompressError(String message) {
            super(message);
        }
    }

    public static class ImageInformation {
        public int Width;
        public int Height;
        public int ImageType;
        public int StreamSize;
    }

    public static ImageInformation getImageInformation(byte[] header) throws DecompressError {
        final ByteBuffer in = ByteBuffer.wrap(header);
        if (header.length < CompressionService.HEADER_SIZE || in.getInt() != CompressionService.MAGIC) {
            throw new DecompressError("Not a PDQ stream");
        }
        final ImageInformation info = new ImageInformation();
        info.Width = in.getInt();
        info.Height = in.getInt();
        info.ImageType = in.getInt();
        info.StreamSize = in.getInt();
        return info;
    }

    /** Decodes the stream starting at the buffer's position into image. */
    public static void decompressImage(ByteBuffer stream, PDQImage image) throws DecompressError {
        final ByteBuffer in = stream.duplicate();
        final byte[] header = new byte[CompressionService.HEADER_SIZE];
        if (in.remaining() < header.length) throw new DecompressError("Short PDQ stream");
        in.get(header);
        final ImageInformation info = getImageInformation(header);
        if (info.Width != image.getWidth() || info.Height != image.getHeight() || image.data == null) {
            throw new DecompressError("Image doesn't match the stream");
        }
        final byte[] packed = new byte[info.StreamSize - header.length];
        if (in.remaining() < packed.length) throw new DecompressError("Short PDQ stream");
        in.get(packed);
        final Inflater inflater = new Inflater();
        inflater.setInput(packed);
        final byte[] raw = new byte[PDQImage.byteSize(info.Width, info.Height, info.ImageType)];
        try {
            if (inflater.inflate(raw) != raw.length) throw new DecompressError("Truncated PDQ stream");
        } catch (DataFormatException e) {
            throw new DecompressError(e.getMessage());
        } finally {
            inflater.end();
        }
        image.data.clear();
        image.data.put(raw, 0, Math.min(raw.length, image.data.capacity()));
        image.data.rewind();
    }
}
