package com.beltevik.sdk.common.internal;

import androidx.annotation.RestrictTo;

import app.codec.core.CacheFile;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Map;

/**
 * A store of numbered frames (compressed images) in one file. Each frame is a record
 * [int index][int length][bytes]; records are appended as frames are produced, and a frame is
 * read through a stream positioned at its bytes. The records may start at an offset inside a
 * larger file (see FyuseDataSource).
 */
@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class DataSource2 {

    public enum AccessMode {
        READ_ONLY,
        READ_WRITE
    }

    /** NONE keeps what the file holds; TRUNCATE starts an empty store. */
    public enum LockMode {
        NONE,
        TRUNCATE
    }

    protected final File file;
    /** Where the records start in the file and how many bytes they take (-1: to its end). */
    protected long start;
    protected long length = -1;
    private AccessMode mode;
    /** Frame index -> file position of its bytes, and their length. */
    private final Map<Integer, long[]> frames = new HashMap<>();
    private final Map<FileOutputStream, File> pending = new HashMap<>();
    private String cacheSuffix;

    public DataSource2(File file) {
        this.file = file;
    }

    /**
     * Opens the store: READ_ONLY needs the file and reads its record table; READ_WRITE makes the
     * file (and its folder) when missing.
     */
    public synchronized boolean open(AccessMode mode, LockMode lock) {
        this.mode = mode;
        frames.clear();
        try {
            if (lock == LockMode.TRUNCATE && mode == AccessMode.READ_WRITE && file.exists()) {
                try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                    out.setLength(0);
                }
            }
            if (!file.exists()) {
                if (mode == AccessMode.READ_ONLY) {
                    this.mode = null;
                    return false;
                }
                final File parent = file.getAbsoluteFile().getParentFile();
                if (parent != null) parent.mkdirs();
                return file.createNewFile();
            }
            try (DataInputStream in = new DataInputStream(new java.io.BufferedInputStream(new FileInputStream(file)))) {
                long pos = in.skip(start);
                final long end = length < 0 ? file.length() : start + length;
                while (pos + 8 <= end) {
                    final int index = in.readInt();
                    final int size = in.readInt();
                    frames.put(index, new long[]{pos + 8, size});
                    pos += 8 + size;
                    if (in.skipBytes(size) < size) break;
                }
            }
            return true;
        } catch (EOFException e) {
            return true;
        } catch (IOException e) {
            this.mode = null;
            return false;
        }
    }

    public File getFile() {
        return file;
    }

    /**
     * A file holding just the frames: the store's file, or for a store inside a larger file (a
     * fyuse container) a copy of its records.
     */
    public synchronized File dataFile() throws IOException {
        if (start == 0 && length < 0) {
            return file;
        }
        final File copy = File.createTempFile("frames", ".frm");
        copy.deleteOnExit();
        try (RandomAccessFile in = new RandomAccessFile(file, "r");
             FileOutputStream out = new FileOutputStream(copy)) {
            final byte[] bytes = new byte[(int) (length < 0 ? in.length() - start : length)];
            in.seek(start);
            in.readFully(bytes);
            out.write(bytes);
        }
        return copy;
    }

    public boolean isOpen() {
        return mode != null;
    }

    public synchronized int getFrameCount() {
        return frames.size();
    }

    /** Whether every frame begun with openOutputStream has been stored. */
    public synchronized boolean isComplete() {
        return pending.isEmpty();
    }

    /** Frames are written through when produced, so there is nothing left to write. */
    public void flush() {
    }

    /** Names the cache this store serves. */
    public void setCacheSuffix(String suffix) {
        cacheSuffix = suffix;
    }

    public String getDirectoryPath() {
        final File parent = file.getAbsoluteFile().getParentFile();
        return parent == null ? "" : parent.getPath();
    }

    /** A stream positioned at the bytes of the frame. */
    public synchronized FileInputStream openStream(int frameIndex) throws IOException {
        final long[] frame = frames.get(frameIndex);
        if (frame == null) throw new IOException("No frame " + frameIndex + " in " + file);
        final FileInputStream stream = new FileInputStream(file);
        stream.getChannel().position(frame[0]);
        return stream;
    }

    public FileInputStream openInputStream(int index) throws IOException {
        return openStream(index);
    }

    public void consumeStream(FileInputStream stream) {
        try {
            stream.close();
        } catch (IOException ignored) {
        }
    }

    /** The frame at index of the store, to be written through its output stream. */
    public CacheFile createFrameFile(int width, int height, int index) {
        return new CacheFile(this, index, width, height, CacheFile.UNSET);
    }

    /** A stream for the bytes of a new frame; produceStream adds them to the store. */
    public synchronized FileOutputStream openOutputStream(int index) throws IOException {
        if (mode != AccessMode.READ_WRITE) throw new IOException("Store is not open for writing: " + file);
        final File part = new File(file.getPath() + "." + index + ".part");
        final FileOutputStream stream = new FileOutputStream(part);
        pending.put(stream, part);
        return stream;
    }

    public synchronized void produceStream(FileOutputStream stream) {
        final File part = pending.remove(stream);
        try {
            stream.close();
            if (part == null) return;
            final String name = part.getName();
            final int index = Integer.parseInt(name.substring(file.getName().length() + 1, name.length() - ".part".length()));
            final byte[] bytes = java.nio.file.Files.readAllBytes(part.toPath());
            try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
                final long pos = out.length();
                out.seek(pos);
                out.writeInt(index);
                out.writeInt(bytes.length);
                out.write(bytes);
                frames.put(index, new long[]{pos + 8, bytes.length});
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot store frame in " + file, e);
        } finally {
            if (part != null) part.delete();
        }
    }

    public synchronized void close() {
        for (Map.Entry<FileOutputStream, File> entry : pending.entrySet()) {
            try {
                entry.getKey().close();
            } catch (IOException ignored) {
            }
            entry.getValue().delete();
        }
        pending.clear();
        mode = null;
    }
}
