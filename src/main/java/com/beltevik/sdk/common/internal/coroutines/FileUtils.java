/*
 * File helpers for sizing, MD5 hashing, copying, text reading and writing, asset unpacking and
 * workspace directories under the app cache directory. createTempDir records each workspace path
 * it returns in createdDirs, and clearStaleWorkspaces deletes every workspace subdirectory missing
 * from that list, so a workspace survives cleanup only if createTempDir handed it out. The copy
 * helpers build on each other: copyRecursively picks copyDirectory or copyFile, and copyFile
 * streams through copyChannel. unpackAsset compares md5 of the asset with md5OfFile of the cached
 * copy before deciding to recopy with copyAsset.
 */
package com.beltevik.sdk.common.internal.coroutines;

import android.content.Context;
import android.os.Build;
import android.os.StatFs;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import com.beltevik.sdk.common.DLog;
import com.beltevik.sdk.common.FyuseSDK;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class FileUtils {

    /**
     * Subdirectory of the app cache directory that getWorkspaceDir resolves every workspace name
     * against.
     */
    private static final String WORKSPACE_DIR = "workspace";

    //We keep track of all directories we created, so we can cleanup
    //the stale ones which are not present in this list.
    public static final List<String> createdDirs = new ArrayList<>();

    /**
     * resolveFyuseFile and getDisplayName both rely on these exact names.
     */
    public static final String FYUSE_FILE_NAME = "fyuse.fyu";
    public static final String FYUSE_TMP_FILE_NAME = "fyuse.fyu.tmp";


    /**
     * hasEnoughSpace needs free space strictly greater than 1.5 times the measured size. For
     * example, a 100 MB output needs more than 150 MB free.
     */
    private static final float SPACE_FACTOR = 1.5f;

    /**
     * Uses binary megabytes: 1,048,576 bytes gives 1.0, and 1,572,864 gives 1.5.
     */
    public static double bytesToMb(long bytes) {
        return bytes / 1024.0 / 1024.0;
    }

    /**
     * Sums file lengths through all nested directories. A missing path gives 0. A plain file also
     * gives 0, because listFiles returns null for a non-directory; sizeOf counts the file's own
     * length instead.
     */
    public static long folderSize(File f) {
        long size = 0;
        if (f.exists()) {
            final File[] files = f.listFiles();
            if (files != null) {
                for (File file : files) {
                    size += file.isDirectory() ? folderSize(file) : file.length();
                }
            }
        }
        return size;
    }


    /**
     * Reads the stream in 8 KB chunks and returns the digest as 32 lowercase hex characters. It
     * returns null if MD5 is unavailable and wraps an IOException in a RuntimeException. Once
     * reading starts, the stream is closed even on failure.
     */
    public static String md5(InputStream is) {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            DLog.error("Utils", "Exception while getting digest", e);
            return null;
        }
        byte[] bytes = new byte[8192];
        int byteCount;
        try {
            while ((byteCount = is.read(bytes)) > 0) {
                digest.update(bytes, 0, byteCount);
            }
            byte[] bytes1 = digest.digest();
            // BigInteger drops leading zero digits, so a digest starting with byte 0x0a prints
            // only 31 hex characters. %32s pads that on the left with a space, and the replace
            // turns the space into '0'.
            return String.format("%32s", new BigInteger(1, bytes1).toString(16)).replace(' ', '0');
        } catch (IOException e) {
            throw new RuntimeException("Unable to process file for MD5", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                DLog.error("Utils", "Exception on closing MD5 input stream", e);
            }
        }
    }

    /**
     * Hashes the UTF-8 bytes of the text. If MD5 returns null or anything throws, the input text
     * itself is returned, so the result is never null but is a hash only when hashing succeeded.
     */
    @NonNull
    public static String md5Text(@NonNull String text) {
        try (InputStream is = new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8))) {
            String result = md5(is);
            return result != null ? result : text;
        } catch (Exception e) {
            DLog.info("Utils", "Couldn't create md5");
        }
        return text;
    }

    /**
     * getWorkspaceDir("") resolves to the workspace root itself. Plain files at that root are
     * kept, and only directories not recorded in createdDirs are removed. Any Throwable from
     * listing or deleting is swallowed, so this call never throws.
     */
    public static void clearStaleWorkspaces() {
        try {
            File[] existingDirs = getWorkspaceDir("").listFiles();
            if (existingDirs != null) {
                for (File existingDir : existingDirs) {
                    if (existingDir.isDirectory() && !createdDirs.contains(existingDir.getAbsolutePath())) {
                        deleteRecursively(existingDir);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    public static void copyRecursively(File source, File destination) throws IOException {
        if (source.isDirectory()) {
            copyDirectory(source, destination);
        } else {
            copyFile(source, destination);
        }
    }

    /**
     * Copies the child with the same name from one directory to the other. The destination
     * directory must already exist, because FileOutputStream creates no parent directories.
     */
    public static void copyChild(File thiz, File dest, String fileName) throws IOException {
        File source = new File(thiz, fileName);
        File destination = new File(dest, fileName);
        copyFile(source, destination);
    }

    /**
     * transferTo may move fewer bytes than asked, so the loop advances position by each return
     * value until size bytes are copied. size is read once, so bytes appended to the source during
     * the copy are not included. Closing the channels also closes the streams they came from.
     */
    public static void copyChannel(FileInputStream source, FileOutputStream destination) throws IOException {
        try (FileChannel sourceChannel = source.getChannel();
             FileChannel destinationChannel = destination.getChannel()) {
            long size = sourceChannel.size();
            long position = 0;
            while (position < size) {
                position += sourceChannel.transferTo(position, size - position, destinationChannel);
            }
        }
    }

    /**
     * Copies with a 1 KB buffer until end of stream. Neither stream is closed or flushed here, so
     * the caller keeps ownership of both.
     */
    public static void copyStream(InputStream inputStream, OutputStream outputStream) throws IOException {
        final byte[] buffer = new byte[1024];
        int read;
        while ((read = inputStream.read(buffer)) != -1) {
            outputStream.write(buffer, 0, read);
        }
    }

    /**
     * Opens the asset by name and overwrites fileDest, creating it if absent, using a 256 KB
     * buffer. Both streams are closed by try-with-resources, even on failure.
     */
    public static void copyAsset(String fileName, String fileDest, Context context) throws IOException {
        byte[] buffer = new byte[256 * 1024];
        int nRead = 0;
        try (InputStream uipack = context.getAssets().open(fileName);
             FileOutputStream f = new FileOutputStream(fileDest)) {
            while ((nRead = uipack.read(buffer)) != -1) {
                if (nRead > 0)
                    f.write(buffer, 0, nRead);
            }
        }
    }

    /**
     * Overwrites the file with the UTF-8 bytes of data. It returns false for a null file, null
     * data or an IOException. An empty string still creates or truncates the file and returns
     * true.
     */
    public static boolean writeText(File file, String data) {
        if (file == null) {
            DLog.warn("IOHelper", "Invalid path. Check that file/directory exists.");
            return false;
        }
        if (data == null) {
            return false;
        }
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(data.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            DLog.warn("IOHelper", "Failed to read file: " + file, e);
            return false;
        }
        return true;
    }

    /**
     * Returns true only if the whole copy finished. Any exception gives false. The output file is
     * closed here, but in is not.
     */
    public static boolean writeStreamToFile(InputStream in, File dst) {
        try (OutputStream out = new FileOutputStream(dst)) {
            copyStream(in, out);
            return true;
        } catch (Exception ignore) {
        }
        return false;
    }

    /**
     * The startsWith check is case-sensitive. Manufacturer "abc" with model "X1" gives "Abc.X1",
     * while model "abc X1" gives "Abc X1" with no repeated manufacturer.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + "." + model;
        }
    }

    /**
     * Returns null when the file cannot be opened, otherwise whatever md5 returns. md5 then closes
     * the stream.
     */
    public static String md5OfFile(File file) {
        FileInputStream is;
        try {
            is = new FileInputStream(file);
        } catch (FileNotFoundException e) {
            DLog.error("Utils", "Exception while getting FileInputStream", e);
            return null;
        }
        return md5(is);
    }

    /**
     * Each line gets a "\n", so "a\r\nb" becomes "a\nb\n". Input without a final newline gains
     * one, and empty input gives "". The reader closes inputStream.
     */
    public static String readText(InputStream inputStream) throws Exception {
        StringBuilder stringBuilder = new StringBuilder();
        try (BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8))) {
            String str;
            while ((str = bufferedReader.readLine()) != null) {
                stringBuilder.append(str);
                stringBuilder.append("\n");
            }
        }
        return stringBuilder.toString();
    }

    /**
     * Only the first character changes, and null or empty input gives "".
     */
    private static String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Creates the destination directory tree when missing, then calls copyRecursively on each
     * child, so nested directories are copied all the way down.
     */
    private static void copyDirectory(File source, File dst) throws IOException {
        if (!dst.exists()) {
            dst.mkdirs();
        }

        String[] children = source.list();
        for (String file : children) {
            File srcFile = new File(source, file);
            File dstFile = new File(dst, file);

            copyRecursively(srcFile, dstFile);
        }
    }

    /**
     * Appends "-" and a random UUID, so "edit" becomes something like workspace/edit-<uuid> and
     * repeated names do not collide. The path is recorded in createdDirs before it is returned. No
     * directory is created on disk here.
     */
    @NonNull
    public static File createTempDir(String dirName) {
        File tmpDir = getWorkspaceDir(dirName + "-" + UUID.randomUUID().toString());
        createdDirs.add(tmpDir.getAbsolutePath());
        return tmpDir;
    }

    /**
     * Deletes children before their parent because File.delete fails on a non-empty directory. A
     * null argument does nothing, and a failed delete is not reported.
     */
    public static void deleteRecursively(File thiz) {
        if (thiz == null) return;
        if (thiz.isDirectory()) {
            File[] children = thiz.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }

        thiz.delete();
    }

    /**
     * If dst is an existing directory, the file is copied into it under the source's name.
     * Otherwise dst itself is created or overwritten.
     */
    public static void copyFile(File source, File dst) throws IOException {
        if (dst.isDirectory()) {
            dst = new File(dst, source.getName());
        }

        try (FileInputStream in = new FileInputStream(source)) {
            try (FileOutputStream out = new FileOutputStream(dst)) {
                copyChannel(in, out);
            }
        }
    }

    /**
     * An existing directory maps to the fyuse file inside it. Anything else, including null, a
     * plain file or a missing path, is returned unchanged.
     */
    public static File resolveFyuseFile(File workspace) {
        if (workspace != null && workspace.isDirectory()) {
            return new File(workspace, FYUSE_FILE_NAME);
        }
        return workspace;
    }

    /**
     * Builds the path only and does not create the directory.
     */
    @NonNull
    public static File getWorkspaceDir(String subdirName) {
        return new File(FyuseSDK.getContext().getCacheDir(),
                WORKSPACE_DIR + File.separator + subdirName);
    }

    /**
     * A boolean config entry, defaulting to false, forces a false result. For a 10,000,000-byte
     * output the code needs more than 15,000,000 free bytes. Any exception while measuring, such
     * as StatFs rejecting the path, returns true.
     */
    public static boolean hasEnoughSpace(@NonNull File outputDir, @NonNull File targetDir) {
        if (FyuseSDK.getConfig().getBoolean("6edfb7393b7b0b856550871cfec069ad", false)) {
            return false;
        }
        try {
            long needed = Math.round((double) (SPACE_FACTOR * sizeOf(outputDir)));
            return availableBytes(targetDir) > needed;
        } catch (Exception e) {
            return true;
        }
    }

    private static long availableBytes(@NonNull File filePath) throws IllegalArgumentException {
        StatFs stat = new StatFs(filePath.getAbsolutePath());
        // Multiplies the blocks available to the app by the block size to give free bytes.
        return stat.getAvailableBlocksLong() * stat.getBlockSizeLong();
    }

    /**
     * Unlike folderSize, a plain file counts its own length here. null and missing paths give 0.
     */
    public static long sizeOf(File file) {
        long size = 0;
        if (file != null && file.exists()) {
            if (file.isFile()) {
                size = file.length();
            } else {
                File[] list = file.listFiles();
                if (list != null) {
                    for (File f : list) {
                        size += sizeOf(f);
                    }
                }
            }
        }
        return size;
    }

    /**
     * Keeps an existing cached copy of the asset only when its MD5 equals the asset's MD5.
     * Otherwise the copy is deleted and copied again, including when the asset's hash cannot be
     * computed. Failures are logged, not thrown.
     */
    public static void unpackAsset(String filename) {
        String itemName = filename;

        Context context = FyuseSDK.getContext();
        String scriptPath = context.getCacheDir() + File.separator + itemName;
        File scriptFile = new File(scriptPath);
        // Asset names may contain subdirectories, for example "scripts/a.js" lands in
        // cache/scripts. Those parents must exist before copyAsset opens its FileOutputStream.
        if (!scriptFile.getParentFile().exists()) {
            scriptFile.getParentFile().mkdirs();
        }

        if (scriptFile.exists()) {
            String realItemHash = null;
            try {
                realItemHash = md5(context.getAssets().open(itemName));
            } catch (IOException e) {
                DLog.info("Utils", "Unable to generate md5 of the source file");
            }
            if (realItemHash == null || !realItemHash.equals(FileUtils.md5OfFile(scriptFile))) {
                scriptFile.delete();
            }
        }

        if (!scriptFile.exists()) {
            try {
                FileUtils.copyAsset(itemName, scriptPath, FyuseSDK.getContext());
            } catch (IOException e) {
                DLog.info("Utils", "Unpacking " + itemName + " failed.");
            }
        }
    }

    /**
     * For the fyuse file or its tmp variant, the parent directory names the item, so
     * .../edit-1234/fyuse.fyu gives "edit-1234". Any other file gives its own name.
     */
    public static String getDisplayName(File file) {
        if (FYUSE_FILE_NAME.equals(file.getName()) || FYUSE_TMP_FILE_NAME.equals(file.getName())) {
            return file.getParentFile().getName();
        } else {
            return file.getName();
        }
    }

    /**
     * Returns null when the file is missing or reading fails. Otherwise it returns the text with
     * "\n" after each line, as readText builds it.
     */
    public static String readFileText(File propsFile) {
        if (propsFile.exists()) {
            try (FileInputStream inputStream = new FileInputStream(propsFile)) {
                return FileUtils.readText(inputStream);
            } catch (Exception e) {
                DLog.warn("IOHelper", "Failed to read file: " + propsFile, e);
            }
        }
        return null;
    }

    /**
     * Creates the file and its parent directories when missing. An existing path must be a
     * writable non-directory. The modification time is then set to now, and every failure surfaces
     * as an IOException.
     */
    public static void touchFile(File file) throws IOException {
        if (!file.exists()) {
            File parent = file.getParentFile();
            // mkdirs also returns false when the directory already exists, so isDirectory tells an
            // existing parent apart from a failed creation.
            if ((parent != null) && !parent.mkdirs() && !parent.isDirectory()) {
                throw new IOException("Directory '" + parent + "' could not be created");
            }
            boolean newFile = file.createNewFile();
            if (!newFile) {
                throw new IOException("File '" + file + "' can not be created");
            }
        } else {
            if (file.isDirectory()) {
                throw new IOException("File '" + file + "' exists but is a directory");
            }
            if (!file.canWrite()) {
                throw new IOException("File '" + file + "' cannot be written to");
            }
        }

        if (!file.setLastModified(System.currentTimeMillis())) {
            throw new IOException("Unable to set the last modification time for " + file);
        }
    }

}
