/*
 * Lazily builds one shared set of three executors. Disk work goes to a single thread, so those
 * tasks run one at a time in submission order. Network work goes to a pool of three threads, and
 * main-thread work is posted to the main looper. Each static getter creates the set on first use,
 * using double-checked locking on the volatile instance.
 */
package app.concurrent;

import android.os.Handler;

import androidx.annotation.NonNull;
import androidx.annotation.RestrictTo;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

@RestrictTo(RestrictTo.Scope.LIBRARY_GROUP_PREFIX)
public class AppExecutors {

    private final Executor diskIO;

    private final Executor mainThread;

    private final Executor networkIO;

    private static volatile AppExecutors instance;

    private AppExecutors() {
        // The arguments run in the order disk, network, main, which means the three-thread pool
        // becomes networkIO.
        this(
                Executors.newSingleThreadExecutor(),
                Executors.newFixedThreadPool(3),
                new MainThreadExecutor());
    }

    private AppExecutors(Executor diskIO, Executor networkIO, Executor mainThread) {
        this.diskIO = diskIO;
        this.networkIO = networkIO;
        this.mainThread = mainThread;
    }

    public static Executor getDiskIO() {
        return getInstance().diskIO;
    }

    private static AppExecutors getInstance() {
        if (instance == null) {
            synchronized (AppExecutors.class) {
                if (instance == null) instance = new AppExecutors();
            }
        }
        return instance;
    }

    public static Executor getMainThread() {
        return getInstance().mainThread;
    }

    public static Executor getNetworkIO() {
        return getInstance().networkIO;
    }

    /**
     * Posts each command to a MainHandler. The command always runs later and never inline, even
     * when execute is called from the main thread.
     */
    private static class MainThreadExecutor implements Executor {

        @Override
        public void execute(@NonNull Runnable command) {
            handler.post(command);
        }

        private Handler handler = new MainHandler();
    }
}
