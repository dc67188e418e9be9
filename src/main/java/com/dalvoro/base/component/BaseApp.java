/*
 * Abstract Application that records itself as the static instance, schedules periodic idle-time
 * garbage collection and registers with MemoryMonitor. It calls initMainProcess() only in the
 * process whose name equals the package name. Every 15 seconds a lowest-priority background thread
 * queues a one-shot idle handler on the main looper that runs Runtime.gc(), and the gcPending flag
 * keeps at most one such handler queued. Subclasses must supply initMainProcess. They may also
 * override releaseMemory, onTrimMemoryLevel, and isCleanupEnabled, which decides whether memory
 * pressure starts the monitor.
 */
package com.dalvoro.base.component;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.Process;

import androidx.annotation.NonNull;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import unnamed.MemoryMonitor;
import unnamed.ReflectUtils;

public abstract class BaseApp extends Application {

    /**
     * Uses a single worker thread, which lowers its own priority to THREAD_PRIORITY_LOWEST as soon
     * as it starts running.
     */
    public ScheduledExecutorService gcScheduler = Executors.newSingleThreadScheduledExecutor(
            new ThreadFactory() {
                @Override
                public Thread newThread(@NonNull final Runnable r) {
                    return new Thread(r) {
                        @Override
                        public void run() {
                            Process.setThreadPriority(Process.THREAD_PRIORITY_LOWEST);
                            super.run();
                        }
                    };
                }
            }
    );

    /**
     * True from the moment a GC idle handler is queued until that handler runs.
     */
    public boolean gcPending;

    /**
     * Set in onCreate, so it is null before Application.onCreate has run.
     */
    public static BaseApp instance;

    public static BaseApp getInstance() {
        return instance;
    }

    /**
     * From API 28 this uses Application.getProcessName(). Earlier versions call getAppName on
     * android.ddm.DdmHandleAppName through ReflectUtils.
     */
    public String currentProcessName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            return Application.getProcessName();
        }
        return (String) ReflectUtils.forName("android.ddm.DdmHandleAppName")
                .findMethod("getAppName", new Class[0]).invoke(null, new Object[0]);
    }

    /**
     * Returns false by default. Subclasses return true to have memory-pressure callbacks start
     * MemoryMonitor.
     */
    public boolean isCleanupEnabled() {
        return false;
    }

    /**
     * 确保内存监控已启动
     */
    public void ensureMonitorStarted() {
        if (!MemoryMonitor.getInstance().isMonitoring()) {
            MemoryMonitor.getInstance().startMonitoring();
        }
    }

    @Override
    public final void onCreate() {
        super.onCreate();
        instance = this;
        // The first run comes after 15 s, and each later run comes 15 s after the previous one
        // finishes.
        this.gcScheduler.scheduleWithFixedDelay(new Runnable() {
            @Override
            public void run() {
                if (isGcPending(BaseApp.this)) {
                    return;
                }
                setGcPending(BaseApp.this, true);

                // Below API 23 no handler is added and the flag stays true, so every later run
                // returns immediately.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Looper.getMainLooper().getQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                        @Override
                        public boolean queueIdle() {
                            Runtime.getRuntime().gc();
                            setGcPending(BaseApp.this, false);
                            // Returning false removes the idle handler after this single
                            // collection.
                            return false;
                        }
                    });
                }
            }
        }, 15000L, 15000L, TimeUnit.MILLISECONDS);
        MemoryMonitor.getInstance().register(this);
        // A secondary process does not match. For example, package "com.example.app" running in
        // process "com.example.app:push" gives false, so initMainProcess() is not called.
        handleMainProcess(isMainProcess(this));
    }

    /**
     * 系统内存紧张回调：释放应用内部非必要缓存、资源
     */
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // 主动释放应用缓存、资源
        releaseMemory();
        // 应用配置启用内存自动回收，则执行自动回收逻辑
        if (isCleanupEnabled()) {
            // 确保监听器被启动
            ensureMonitorStarted();
        }
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        onTrimMemoryLevel(level);
        // Only these three levels can start the monitor, but every level still reaches
        // onTrimMemoryLevel().
        if (level == ComponentCallbacks2.TRIM_MEMORY_BACKGROUND
                || level == ComponentCallbacks2.TRIM_MEMORY_MODERATE
                || level == ComponentCallbacks2.TRIM_MEMORY_COMPLETE) {
            // 应用配置启用内存自动回收，则执行自动回收逻辑
            if (isCleanupEnabled()) {
                // 确保监听器被启动
                ensureMonitorStarted();
            }
        }
    }

    public void releaseMemory() {

    }

    public void onTrimMemoryLevel(int level) {

    }

    /**
     * Returns the value it has just stored.
     */
    public static boolean setGcPending(BaseApp app, boolean flag) {
        app.gcPending = flag;
        return flag;
    }

    public static boolean isGcPending(BaseApp app) {
        return app.gcPending;
    }

    public void handleMainProcess(boolean isInMainProcess) {
        if (isInMainProcess) {
            initMainProcess();
        }
    }

    public boolean isMainProcess(Context context) {
        return null != context && this.currentProcessName().equals(context.getPackageName());
    }

    public abstract void initMainProcess();
}
