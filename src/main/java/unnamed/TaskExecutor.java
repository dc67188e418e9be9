package unnamed;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs work off the main thread and posts to it. post/remove queue on one background thread,
 * execute runs on a pool, postDelayed/removeCallbacks go to the main thread.
 */
public class TaskExecutor {

    private static volatile TaskExecutor instance;

    private final ExecutorService pool = Executors.newCachedThreadPool();
    private final Handler workHandler;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private TaskExecutor() {
        HandlerThread thread = new HandlerThread("TaskExecutor");
        thread.start();
        workHandler = new Handler(thread.getLooper());
    }

    public static TaskExecutor getInstance() {
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    /** Runs the task on the pool. */
    public void execute(Runnable task) {
        pool.execute(task);
    }

    /** Queues the task on the background thread. */
    public void post(Runnable task) {
        workHandler.post(task);
    }

    /** Drops the task from the background queue if it has not started. */
    public void remove(Runnable task) {
        workHandler.removeCallbacks(task);
    }

    /** Runs the task on the main thread after the delay. */
    public void postDelayed(Runnable task, long delayMillis) {
        mainHandler.postDelayed(task, delayMillis);
    }

    /** Drops the task from the main thread's queue. */
    public void removeCallbacks(Runnable task) {
        mainHandler.removeCallbacks(task);
    }
}
