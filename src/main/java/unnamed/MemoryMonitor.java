/*
 * Frees Glide's in-memory cache when the system reports memory pressure. This happens only after
 * register has hooked the monitor to the application and startMonitoring has been called; before
 * both, trim calls do nothing.
 */
package unnamed;

import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.res.Configuration;
import android.util.Log;

import com.bumptech.glide.Glide;

/** Watches memory once started: on a trim or low-memory call it frees Glide's memory cache. */
public class MemoryMonitor implements ComponentCallbacks2 {
    private static final MemoryMonitor INSTANCE = new MemoryMonitor();
    private Application app;
    private volatile boolean monitoring;

    public static MemoryMonitor getInstance() {
        return INSTANCE;
    }

    public void register(Application application) {
        // Only the first application is kept, so a second register call does not add the callbacks
        // twice.
        if (app != null) return;
        app = application;
        application.registerComponentCallbacks(this);
    }

    public boolean isMonitoring() {
        return monitoring;
    }

    public void startMonitoring() {
        monitoring = true;
    }

    @Override
    public void onTrimMemory(int level) {
        if (monitoring && app != null) {
            Runtime rt = Runtime.getRuntime();
            Log.i("MemoryMonitor", "trim " + level + ", used " + (rt.totalMemory() - rt.freeMemory()));
            Glide.get(app).clearMemory();
        }
    }

    @Override
    public void onLowMemory() {
        // A low-memory call is handled as the strongest trim level.
        onTrimMemory(TRIM_MEMORY_COMPLETE);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
}
