package beltevik.vislib;

import java.io.File;

/**
 * The IMU samples of a recording (motion.dat). Stand-in for the native reader: it only checks
 * that the file can be read; nothing in the project reads the samples back.
 */
public class IMUData {
    public boolean loadFromFile(String path) {
        return new File(path).canRead();
    }
}
