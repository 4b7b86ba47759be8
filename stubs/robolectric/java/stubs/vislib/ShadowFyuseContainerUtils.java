package stubs.vislib;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Iterator;

import beltevik.vislib.Fyuse;

/**
 * Stand-in for the fyuse container code of the native library vislib_jni (there is no .so here):
 * Robolectric runs these methods in place of FyuseContainerUtils' natives.
 * A container packs the files of a fyuse folder: their bytes one after another, a JSON index
 * {name: [offset, length]}, a footer (long index offset, int index length, int container type,
 * then the 17 characters "|fyuse-container|") and the magic "#FYUSEv3". A fyuse id tag (17
 * characters, see InternalFyuseUtils.writeFyuseId) may stand between footer and magic.
 */
@Implements(className = "beltevik.vislib.FyuseContainerUtils", isInAndroidSdk = false)
public class ShadowFyuseContainerUtils {
    static final String MAGIC = "#FYUSEv3";
    static final String FOOTER_MARK = "|fyuse-container|";
    static final int INVALID = 4;

    /** A parsed container: its file, index and type. */
    static final class Container {
        final File file;
        final JSONObject index;
        final int type;

        Container(File file, JSONObject index, int type) {
            this.file = file;
            this.index = index;
            this.type = type;
        }

        long[] entry(String name) {
            final JSONArray at = index.optJSONArray(name);
            return at == null ? null : new long[]{at.optLong(0), at.optLong(1)};
        }

        byte[] read(String name) throws IOException {
            final long[] at = entry(name);
            if (at == null) return null;
            try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
                final byte[] bytes = new byte[(int) at[1]];
                in.seek(at[0]);
                in.readFully(bytes);
                return bytes;
            }
        }
    }

    /** The container in the file, or null when it is none. */
    static Container parse(String fileName) {
        final File file = new File(fileName);
        if (!file.isFile()) return null;
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            long end = in.length() - MAGIC.length();
            if (end < 0 || !MAGIC.equals(readString(in, end, MAGIC.length()))) return null;
            if (!FOOTER_MARK.equals(readString(in, end - FOOTER_MARK.length(), FOOTER_MARK.length()))) {
                end -= 17; // the fyuse id tag
                if (!FOOTER_MARK.equals(readString(in, end - FOOTER_MARK.length(), FOOTER_MARK.length()))) return null;
            }
            final long footer = end - FOOTER_MARK.length() - 16;
            if (footer < 0) return null;
            in.seek(footer);
            final long indexOffset = in.readLong();
            final int indexLength = in.readInt();
            final int type = in.readInt();
            final JSONObject index = new JSONObject(readString(in, indexOffset, indexLength));
            return new Container(file, index, type);
        } catch (IOException | JSONException e) {
            return null;
        }
    }

    private static String readString(RandomAccessFile in, long at, int length) throws IOException {
        if (at < 0 || at + length > in.length()) return "";
        final byte[] bytes = new byte[length];
        in.seek(at);
        in.readFully(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }

    @Implementation
    protected static boolean composeFromDir(String dirName, String targetFileName, int containerType) {
        final File dir = new File(dirName);
        final File target = new File(targetFileName);
        final File[] files = dir.listFiles(f -> f.isFile() && !f.getAbsoluteFile().equals(target.getAbsoluteFile())
                && !f.getName().endsWith(".tmp") && !f.getName().endsWith(".part"));
        if (files == null) return false;
        Arrays.sort(files);
        final File tmp = new File(targetFileName + ".tmp");
        try (RandomAccessFile out = new RandomAccessFile(tmp, "rw")) {
            out.setLength(0);
            final JSONObject index = new JSONObject();
            for (File file : files) {
                final byte[] bytes = Files.readAllBytes(file.toPath());
                index.put(file.getName(), new JSONArray().put(out.getFilePointer()).put(bytes.length));
                out.write(bytes);
            }
            final byte[] indexBytes = index.toString().getBytes(StandardCharsets.UTF_8);
            final long indexOffset = out.getFilePointer();
            out.write(indexBytes);
            out.write(ByteBuffer.allocate(16).putLong(indexOffset).putInt(indexBytes.length).putInt(containerType).array());
            out.write((FOOTER_MARK + MAGIC).getBytes(StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            tmp.delete();
            return false;
        }
        return tmp.renameTo(target) || (target.delete() && tmp.renameTo(target));
    }

    @Implementation
    protected static boolean decomposeToDir(String fyuseFileName, String dirName) {
        final Container container = parse(fyuseFileName);
        if (container == null) return false;
        final File dir = new File(dirName);
        dir.mkdirs();
        try {
            for (Iterator<String> names = container.index.keys(); names.hasNext(); ) {
                final String name = names.next();
                Files.write(new File(dir, name).toPath(), container.read(name));
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static boolean isTagged(String fyuseFileName) {
        final File file = new File(fyuseFileName);
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            return MAGIC.equals(readString(in, in.length() - MAGIC.length(), MAGIC.length()));
        } catch (IOException e) {
            return false;
        }
    }

    @Implementation
    protected static int getContainerType(String fyuseFileName) {
        final Container container = parse(fyuseFileName);
        return container == null ? INVALID : container.type;
    }

    /** Fills the bundle (a ShadowFyuseDataBundle handle) and its fyuse from the container. */
    @Implementation
    protected static boolean loadData(String fileName, long out) {
        final Container container = parse(fileName);
        final ShadowFyuseDataBundle.State state = ShadowFyuseDataBundle.state(out);
        if (container == null || state == null) return false;
        try {
            state.containerType = container.type;
            long[] frames = container.entry("fyuse_stabilized.frm");
            if (frames == null) frames = container.entry("fyuse_dropped.frm");
            if (frames != null) {
                state.imageDataOffset = (int) frames[0];
                state.imageDataSize = (int) frames[1];
            }
            state.sceneModel = text(container.read("scenemodel.json"));
            state.rawSceneModel = text(container.read("scenemodel_raw.json"));
            final byte[] magic = container.read("fyuse.magic");
            final Fyuse fyuse = Fyuse.fromCPtr(state.fyuse);
            if (magic != null && fyuse != null) {
                final File tmp = File.createTempFile("fyuse", ".magic");
                try {
                    Files.write(tmp.toPath(), magic);
                    fyuse.readFromFile(tmp.getPath());
                } finally {
                    tmp.delete();
                }
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static String text(byte[] bytes) {
        return bytes == null ? "" : new String(bytes, StandardCharsets.UTF_8);
    }
}
